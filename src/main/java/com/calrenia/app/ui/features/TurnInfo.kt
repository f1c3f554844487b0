package com.calrenia.app.ui.features

import com.calrenia.app.ui.str
import org.json.JSONObject

/**
 * A plant agent turn parsed from a status payload.
 *
 * [origin] is "user", "schedule" or "review" and decides the [label].
 */
data class TurnInfo(
    val conversationId: String,
    val running: Boolean,
    val startedTs: Long = 0,
    val origin: String = "user",
    val tool: String = "",
    val effortLevel: String = "",
    val effortReason: String = "",
) {
    /**
     * Any origin other than "schedule" or "review" gets the user label.
     */
    val label: String
        get() = when (origin) {
            "schedule" -> "Schedule running"
            "review" -> "Plant review running"
            else -> "Reply running in another session"
        }

    /**
     * Blank parts are left out. With both blank the result is "", and with one blank there is no
     * separator.
     */
    val effort: String
        get() = listOf(effortWord(effortLevel), effortReason).filter(String::isNotBlank).joinToString(" · ")

    companion object {
        /** Null unless [raw] is a JSON object with a non-blank conversation_id. */
        fun parse(raw: Any?): TurnInfo? {
            // A non-object payload, including null, gives null.
            val json = raw as? JSONObject ?: return null
            val id = json.str("conversation_id")
            if (id.isBlank()) return null
            // Without an effort object, both effort fields stay empty.
            val effort = json.optJSONObject("effort")
            return TurnInfo(
                conversationId = id,
                running = json.optBoolean("running"),
                startedTs = json.optLong("started_ts", 0),
                origin = json.str("origin", "user").ifBlank { "user" },
                tool = json.str("tool"),
                effortLevel = effort?.str("level").orEmpty(),
                effortReason = effort?.str("reason").orEmpty(),
            )
        }
    }
}
