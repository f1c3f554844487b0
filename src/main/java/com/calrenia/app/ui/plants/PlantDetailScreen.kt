package com.calrenia.app.ui.plants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.calrenia.app.data.GardenStore
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.LatestPhoto
import com.calrenia.app.data.Subject
import com.calrenia.app.data.mergedAttrs
import com.calrenia.app.data.placementRelations
import com.calrenia.app.ui.ConfirmDialog
import com.calrenia.app.ui.ScreenColumn
import com.calrenia.app.ui.asObject
import com.calrenia.app.ui.asObjects
import com.calrenia.app.ui.errorAccent
import com.calrenia.app.ui.jsonOf
import com.calrenia.app.ui.plainError
import com.calrenia.app.ui.str
import com.calrenia.app.ui.theme.RgType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A plant's or space's page: loads the subject, its recent entries, placement history and latest
 * photo (again after each edit, move or archive), and hosts the edit, move and archive dialogs.
 */
@Composable
fun PlantDetailScreen(
    repository: Gateway,
    store: GardenStore,
    plantId: String,
    onBack: () -> Unit,
    onOpenEntry: (String) -> Unit,
    onNewEntry: (String) -> Unit,
    onAssistant: (() -> Unit)?,
) {
    val scope = rememberCoroutineScope()
    val subjects = store.subjects.collectAsState()
    val placements = store.placements.collectAsState()
    val zone by store.serverZone.collectAsState()
    val edit = rememberSaveable { mutableStateOf(false) }
    val move = rememberSaveable { mutableStateOf(false) }
    val archive = rememberSaveable { mutableStateOf(false) }
    val retry = rememberSaveable { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    val subject = remember { mutableStateOf<Subject?>(null) }
    val photo = remember { mutableStateOf<LatestPhoto?>(null) }
    val events = remember { mutableStateOf(emptyList<JSONObject>()) }
    val history = remember { mutableStateOf(emptyList<JSONObject>()) }
    LaunchedEffect(plantId, retry.intValue) {
        loading.value = true
        try {
            val byPlant = jsonOf("subject_id" to plantId)
            subject.value = repository.call("subject/get", jsonOf("id" to plantId))?.asObject()
                ?.optJSONObject("subject")?.let(Subject::parse)
            events.value = repository.call("event/list", jsonOf("subject_id" to plantId, "limit" to 20))?.asObjects().orEmpty()
            history.value = repository.call("subject/placements", byPlant)?.asObjects().orEmpty()
            photo.value = repository.call("photo/list", byPlant)?.asObjects()?.firstOrNull()
                ?.let { LatestPhoto(it.str("id"), it.optBoolean("archived")) }
            error.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.plainError("Could not load this plant.")
        } finally {
            loading.value = false
        }
    }
    val detail = subject.value
    val noun = kindNoun(detail?.kind ?: "plant")
    val phases = rememberPhases(repository, subjects.value, zone)
    ScreenColumn {
        PlantDetailColumnContent(
            detail, onBack, photo.value, repository, onNewEntry, plantId, onAssistant, noun, edit, error, retry,
            loading, phases[plantId], move, subjects, placements, subjects.value.associateBy { it.id }, store, phases,
            events, onOpenEntry, history, archive,
        )(this)
    }
    if (detail == null) return
    val changed = { retry.intValue++; store.refresh() }
    if (edit.value) {
        SubjectDialog("Edit $noun", listOf(detail.kind to kindName(detail.kind)), detail, { edit.value = false }) { _, name, strain, description ->
            val attrs = mergedAttrs(detail.attrs, mapOf("description" to description))
            repository.call("subject/update", jsonOf("id" to plantId, "name" to name, "strain" to strain, "attrs" to attrs))
            changed()
        }
    }
    if (move.value) {
        MoveDialog(scope, repository, detail, subjects.value, noun, { move.value = false }) { move.value = false; changed() }
    }
    if (archive.value) {
        ConfirmDialog(
            title = (if (detail.isArchived) "Restore " else "Archive ") + "this $noun?",
            description = if (detail.isArchived) "It returns to the active lists." else "It leaves the active lists; Archived still shows it.",
            confirmLabel = if (detail.isArchived) "Restore" else "Archive",
            onDismiss = { archive.value = false },
            onConfirm = { ArchiveConfirmLambda(scope, archive, repository, plantId, detail.isArchived, store, noun, retry, error)() },
        )
    }
}

/** The archive or restore confirmation: closes the dialog, then runs PlantDetailArchiveAction. */
fun confirmArchive(
    scope: CoroutineScope,
    archive: MutableState<Boolean>,
    gateway: Gateway,
    id: String,
    restoring: Boolean,
    store: GardenStore,
    noun: String,
    retry: MutableIntState,
    error: MutableState<String?>,
): Job {
    archive.value = false
    return scope.launch { PlantDetailArchiveAction(gateway, id, restoring, store, noun, retry, error)() }
}

/** The move picker: active spaces and groups other than [subject], one of them chosen, then MoveDialogContent. */
@Composable
private fun MoveDialog(
    scope: CoroutineScope,
    gateway: Gateway,
    subject: Subject,
    subjects: List<Subject>,
    noun: String,
    onDismiss: () -> Unit,
    onMoved: () -> Unit,
) {
    val targets = subjects.filter { !it.isArchived && it.id != subject.id && it.kind in placementRelations }
        .sortedWith(PlantDetailNameComparator())
    val selected = rememberSaveable { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val moveError = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Row(verticalAlignment = Alignment.CenterVertically) { MoveButtonContent(noun) } },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (targets.isEmpty()) Text("There is no space or group to move to yet.")
                targets.forEach { target ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .selectable(selected.value == target.id) { selected.value = target.id }
                            .testTag("plant-move-target-${target.id}"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected.value == target.id, onClick = null)
                        Text("${target.name} · ${kindName(target.kind)}")
                    }
                }
                moveError.value?.let { Text(it, color = errorAccent, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = { MoveDialogContent(scope, targets, selected, gateway, subject, onMoved, noun, busy, moveError) },
        dismissButton = { MoveDialogCloseButton(onDismiss, busy) },
    )
}

/** Label of the "ask the assistant" button. */
@Composable
internal fun RowScope.PlantDetailAssistantContent() {
    Icon(Icons.Outlined.AutoAwesome, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(7.dp))
    Text("Ask the assistant", style = RgType.uiButton)
}
