/*
 * Shows the assistant's settings and lets them be changed in two steps. An effect keyed on the
 * `reload` counter waits for a ready session and then loads `config/get_ai` and `storage/usage`
 * into local state. Each change button sets `editing` to a kind, which opens an editor dialog
 * whose confirm button hands a payload and summary to `pending`. A non-null `pending` opens a
 * confirmation whose Save launches `saveAssistantSettings`. That call receives `config`, `reload`,
 * `saveError`, `saving` and `pending`, so it can update the card and trigger a reload.
 */
package com.calrenia.app.ui.features

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.calrenia.app.data.RitiRepository
import com.calrenia.app.ui.ConfirmDialog
import com.calrenia.app.ui.ErrorCard
import com.calrenia.app.ui.SectionTitle
import com.calrenia.app.ui.SurfaceCard
import com.calrenia.app.ui.asObject
import com.calrenia.app.ui.plainError
import com.calrenia.app.ui.settings.SettingRow
import com.calrenia.app.ui.theme.RgShapes
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Settings card for the assistant: provider, model and upload limit from `config/get_ai`, the
 * bridge status, autonomy and the storage limit; outside demo each of the first three can be
 * changed through an editor, a confirmation and `config/set_ai`.
 */
@Composable
fun AssistantSettingsCard(repository: RitiRepository) {
    // The session is collected so that its demo flag decides below whether the change buttons
    // appear.
    val session by repository.session.collectAsState()
    val config = remember { mutableStateOf(JSONObject()) }
    // This counter is the load effect's only key, so incrementing it (the load error's retry, or
    // the save call it is passed to) runs the whole load again.
    val reload = remember { mutableIntStateOf(0) }
    val saveError = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    // Holds the change payload and its summary between the editor and the confirmation; the
    // confirmation dialog exists only while this is non-null.
    val pending = remember { mutableStateOf<Pair<JSONObject, String>?>(null) }
    var usage by remember { mutableStateOf(JSONObject()) }
    var loadError by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(reload.intValue) {
        // Suspends until a session value passes `sessionReadyForSettings`, so no settings call is
        // made before that.
        repository.session.first(sessionReadyForSettings)
        // A null or non-object answer becomes an empty object, so the rows fall back to their
        // defaults; a failure leaves the previous config in place and only sets the error text.
        runCatching { repository.call("config/get_ai")?.asObject() ?: JSONObject() }
            .onSuccess { config.value = it; loadError = "" }
            .onFailure { loadError = it.plainError("Could not load the assistant settings.") }
        // Usage failures are never reported; any failure or null answer leaves an empty object for
        // `limit` to read.
        usage = runCatching { repository.call("storage/usage")?.asObject() }.getOrNull() ?: JSONObject()
    }
    val mode = AssistantSettingsModel.providerMode(config.value)
    val canWrite = AssistantSettingsModel.canWrite(session.isDemo)

    SectionTitle("Assistant")
    SurfaceCard {
        SettingRow("Provider", AssistantSettingsModel.providerLabel(mode))
        SettingRow("Model", AssistantSettingsModel.model(config.value).ifBlank { "Not set" })
        // `optInt` yields 0 for a missing key, so before a successful load this row reads "0 MB
        // per file".
        SettingRow("Upload limit", "${config.value.optInt("max_upload_mb")} MB per file")
        // The bridge row is left out entirely when the status text is empty.
        AssistantSettingsModel.bridgeStatus(config.value, mode).takeIf { it.isNotEmpty() }?.let { SettingRow("Bridge", it) }
        SettingRow("Independence", AssistantSettingsModel.independence(config.value))
        SettingRow("Diary edits", AssistantSettingsModel.diaryEdits(config.value))
        AssistantSettingsModel.limit(usage)?.let { SettingRow("Storage limit", it) }
        if (canWrite) {
            // These kind strings are matched by the editor's `when` branches; any kind other than
            // "provider" or "model" is handled as the upload limit.
            listOf("provider" to "Change provider", "model" to "Change model", "upload" to "Change upload limit").forEach { (kind, label) ->
                OutlinedButton(
                    onClick = { editing = kind },
                    enabled = !saving.value,
                    modifier = Modifier.fillMaxWidth().testTag("assistant-settings-$kind"),
                    shape = RgShapes.sm,
                ) { Text(label) }
            }
        }
    }
    // Only the load error offers a retry, which increments the reload key; the save error card
    // below has none.
    loadError.takeIf { it.isNotEmpty() }?.let { ErrorCard(it) { reload.intValue += 1 } }
    saveError.value.takeIf { it.isNotEmpty() }?.let { ErrorCard(it) }

    editing?.let { kind ->
        var choice by remember(kind) {
            mutableStateOf(
                when (kind) {
                    "provider" -> mode
                    "model" -> AssistantSettingsModel.model(config.value)
                    else -> config.value.optInt("max_upload_mb").toString()
                }
            )
        }
        val valid = when (kind) {
            "provider" -> choice in AssistantSettingsModel.providerModes && choice != mode
            "model" -> choice.isNotBlank()
            else -> AssistantSettingsModel.uploadMb(choice) != null
        }
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(if (kind == "upload") "Upload limit (MB)" else kind.replaceFirstChar { it.uppercase() }) },
            text = {
                if (kind == "provider") {
                    Column {
                        AssistantSettingsModel.providerModes.forEach { option ->
                            TextButton(onClick = { choice = option }, modifier = Modifier.testTag("assistant-provider-$option")) {
                                // The filled circle marks the option currently chosen in the
                                // dialog, not the saved provider.
                                Text((if (option == choice) "● " else "○ ") + AssistantSettingsModel.providerLabel(option))
                            }
                        }
                    }
                } else {
                    OutlinedTextField(choice, { choice = it }, singleLine = true, modifier = Modifier.testTag("assistant-settings-field"))
                }
            },
            confirmButton = {
                SettingEditorContinue(kind, { payload, summary ->
                    editing = null
                    // The editor closes first, so the confirmation replaces it rather than
                    // stacking on it.
                    pending.value = payload to summary
                }, choice, mode, config.value, valid)
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("Cancel") } },
        )
    }

    pending.value?.let { (payload, summary) ->
        ConfirmDialog(
            title = "Change assistant setting?",
            description = summary,
            confirmLabel = "Save",
            onDismiss = { pending.value = null },
            onConfirm = {
                saving.value = true
                scope.launch { saveAssistantSettings(repository, payload, config, reload, saveError, saving, pending) }
            },
        )
    }
}
