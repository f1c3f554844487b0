/*
 * Reads, lists and builds reasoning-effort settings for the configured assistant provider, and
 * decides whether a session may change them. Each method branches on the provider mode from
 * AssistantSettingsModel. options draws its levels from the current model's metadata. payload
 * checks its input against options before building the provider-specific JSON, so both must agree
 * on which modes and values exist.
 */
package com.calrenia.app.ui.features

import com.calrenia.app.data.CommandPolicy
import com.calrenia.app.data.Phase
import com.calrenia.app.data.Session
import com.calrenia.app.ui.jsonOf
import com.calrenia.app.ui.objects
import com.calrenia.app.ui.obj
import com.calrenia.app.ui.str
import org.json.JSONObject

object AssistantEffortModel {
    /**
     * This order fixes the order of the offered options, whatever order the metadata lists them
     * in.
     */
    val levels = listOf("minimal", "low", "medium", "high", "xhigh", "max", "ultra")

    fun requiresConfirmation(effort: String) =
        effort in setOf("xhigh", "max", "ultra")

    fun value(config: JSONObject): String =
        when (AssistantSettingsModel.providerMode(config)) {
            "codex" -> config.obj("codex").str("reasoning_effort").ifBlank { "auto" }
            "openai_compatible" -> config.str("reasoning_effort").ifBlank { "default" }
            "claude_code" -> config.obj("claude").str("effort").ifBlank { "auto" }
            else -> ""
        }

    fun options(config: JSONObject): List<String> {
        if (AssistantSettingsModel.providerMode(config) !in AssistantSettingsModel.providerModes)
            return emptyList()
        // Falls back to the top-level model key when the settings model is blank.
        val modelId = AssistantSettingsModel.model(config).ifBlank { config.str("model") }
        val metadata = config.optJSONArray("model_metadata")
        val model = metadata?.objects()?.firstOrNull { it.str("id") == modelId }
        // A model missing from the metadata, or one without an efforts array, supports no levels,
        // which leaves only the generic choices.
        val supported = model?.optJSONArray("efforts")?.let { efforts ->
            (0 until efforts.length()).map(efforts::optString).toSet()
        }.orEmpty()
        val modelValues = listOf("auto") +
            if (AssistantSettingsModel.providerMode(config) == "openai_compatible") {
                listOf("default")
            } else {
                emptyList()
            }
        // Example: openai_compatible with efforts [high, low] gives auto, default, low, high.
        return modelValues + levels.filter(supported::contains)
    }

    fun payload(config: JSONObject, effort: String): JSONObject {
        require(effort in options(config)) { "This model does not offer that effort level." }
        return when (AssistantSettingsModel.providerMode(config)) {
            "codex" -> jsonOf("codex" to jsonOf("reasoning_effort" to effort))
            "openai_compatible" -> jsonOf(
                "reasoning_effort" to if (effort == "default") JSONObject.NULL else effort,
            )
            "claude_code" -> jsonOf("claude" to jsonOf("effort" to effort))
            else -> error("The assistant provider is not configured.")
        }
    }

    /**
     * Demo sessions pass both session checks, while other sessions need admin rights, a connected
     * phase and no reopening. In every case the config/set_ai command type must resolve without
     * throwing.
     */
    fun canWrite(session: Session): Boolean =
        (session.isDemo || AssistantSettingsModel.canWrite(session.isDemo)) &&
            CommandPolicy.runCatching { type("config/set_ai") }.isSuccess &&
            (
                session.isDemo ||
                    (
                        session.isAdmin &&
                            session.phase == Phase.CONNECTED &&
                            !session.reopening
                        )
                )
}
