/*
 * Continue button that turns the chosen value into a config payload and a before → after summary
 * for onContinue. kind picks the shape: provider sends provider_mode, model nests the model by the
 * current mode, and any other kind is treated as the upload limit. The button is enabled only
 * while valid is true.
 */
package com.calrenia.app.ui.features

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.calrenia.app.ui.jsonOf

import org.json.JSONObject

@Composable
internal fun SettingEditorContinue(
    kind: String, onContinue: (JSONObject, String) -> Unit, choice: String,
    mode: String, config: JSONObject, valid: Boolean,
) {
    TextButton(onClick = {
        when (kind) {
            "provider" -> onContinue(
                jsonOf("provider_mode" to choice),
                "Provider: ${AssistantSettingsModel.providerLabel(mode)} → " +
                    AssistantSettingsModel.providerLabel(choice) + ".",
            )
            "model" -> onContinue(
                AssistantSettingsModel.modelPayload(mode, choice),
                "Model for ${AssistantSettingsModel.providerLabel(mode)}: " +
                    "${AssistantSettingsModel.model(config).ifBlank { "none" }} → $choice.",
            )
            else -> onContinue(
                jsonOf("max_upload_mb" to AssistantSettingsModel.uploadMb(choice)),
                "Upload limit: ${config.optInt("max_upload_mb")} MB → " +
                    AssistantSettingsModel.uploadMb(choice) + " MB per file.",
            )
        }
    }, enabled = valid, modifier = Modifier.testTag("assistant-settings-continue")) { Text("Continue") }
}
