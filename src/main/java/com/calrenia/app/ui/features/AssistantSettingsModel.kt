/*
 * Turns the assistant config JSON into display text and builds the payloads that change it. The
 * provider mode decides where values live: codex and claude_code keep their model and bridge state
 * in nested codex or claude objects, and other modes keep the model at the top level, so model,
 * modelPayload and bridgeStatus must agree on that mapping.
 */
package com.calrenia.app.ui.features

import com.calrenia.app.data.CommandPolicy
import com.calrenia.app.ui.jsonOf
import com.calrenia.app.ui.obj
import com.calrenia.app.ui.str

import java.util.Locale

import org.json.JSONObject

/** Labels and payloads for the assistant settings: provider, model, upload limit, bridge status and autonomy. */
object AssistantSettingsModel {
    val providerModes = listOf("openai_compatible", "codex", "claude_code")
    /**
     * provider_mode wins, and provider is read only when provider_mode comes back blank.
     */
    fun providerMode(config: JSONObject): String = config.str("provider_mode").ifBlank {
        config.str("provider")
    }
    fun providerLabel(mode: String): String = when (mode) {
        "openai_compatible" -> "OpenAI-compatible API"
        "codex" -> "Codex bridge"
        "claude_code" -> "Claude Code bridge"
        "" -> "Not configured"
        else -> mode.words()
    }
    fun model(config: JSONObject): String = when (providerMode(config)) {
        "codex" -> config.obj("codex").str("model")
        "claude_code" -> config.obj("claude").str("model")
        else -> config.str("model")
    }
    fun modelPayload(mode: String, model: String): JSONObject = when (mode) {
        "codex" -> jsonOf("codex" to jsonOf("model" to model))
        "claude_code" -> jsonOf("claude" to jsonOf("model" to model))
        else -> jsonOf("model" to model)
    }
    /**
     * Trims, parses and keeps only whole numbers from 1 to 16384 MB; " 20 " gives 20, while "0" or
     * "20000" give null.
     */
    fun uploadMb(text: String): Int? = text.trim().toIntOrNull()?.takeIf { it in 1..16 * 1024 }
    /**
     * Writing needs a non-demo session and a CommandPolicy.type lookup for config/set_ai that does
     * not throw.
     */
    fun canWrite(isDemo: Boolean): Boolean = !isDemo &&
        runCatching { CommandPolicy.type("config/set_ai") }.isSuccess
    fun bridgeStatus(config: JSONObject, mode: String): String {
        val bridge = when (mode) {
            "codex" -> config.obj("codex"); "claude_code" -> config.obj("claude")
            else -> return ""
        }
        // configured is checked first, so an unconfigured bridge reads Not set up whatever its
        // authenticated flag says.
        return when {
            !bridge.optBoolean("configured") -> "Not set up"
            !bridge.optBoolean("authenticated") -> "Not signed in"
            else -> "Signed in"
        }
    }
    /**
     * Units step by 1024 and KB truncates by integer division: 1536 gives 1 KB, and 1572864 gives
     * 1.5 MB.
     */
    fun bytes(value: Long): String = when {
        value < 1024 -> "$value B"; value < 1024 * 1024 -> "${value / 1024} KB"
        value < 1024 * 1024 * 1024 -> String.format(Locale.ROOT, "%.1f MB", value / 1024.0 / 1024.0)
        else -> String.format(Locale.ROOT, "%.2f GB", value / 1024.0 / 1024.0 / 1024.0)
    }
    fun independence(config: JSONObject): String =
        if (config.str("autonomy") == "independent") "Works independently" else "Asks first"
    fun diaryEdits(config: JSONObject): String =
        if (config.optBoolean("auto_apply_changes")) "Applied directly" else "Applied after your tap"
    /**
     * Returns null when the limit object is absent or its bytes value is not positive.
     */
    fun limit(usage: JSONObject): String? {
        val whole = usage.optJSONObject("limit") ?: return null
        val bytes = whole.optLong("bytes")
        return bytes.takeIf { it > 0 }?.let {
            bytes(it) + if (whole.optBoolean("enforced")) " · enforced by the archive" else " · not enforced"
        }
    }
}
