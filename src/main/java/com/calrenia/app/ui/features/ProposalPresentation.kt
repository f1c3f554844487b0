/*
 * Turns proposal JSON rows into display text: a title, a status label, details and a history date.
 * Most methods read an ordered list of keys, take the first non-blank value and fall back to a
 * fixed phrase. Status checks reverting before the status field, so a kept row that is reverting
 * shows "Reverting".
 */
package com.calrenia.app.ui.features

import com.calrenia.app.ui.str
import com.calrenia.app.ui.obj
import java.time.OffsetDateTime
import java.util.Locale
import org.json.JSONObject

object ProposalPresentation {
    fun title(row: JSONObject): String = listOf("title", "name", "summary")
        .asSequence()
        .map { key -> str(row, key) }
        .firstOrNull { it.isNotBlank() }
        ?: "Configuration proposal"

    fun status(row: JSONObject): String {
        if (proposalReverting(row)) return "Reverting"
        return when (str(row, "status")) {
            "proposed" -> "Proposed"
            "trial" -> trialStatus(obj(row, "trial"))
            "kept" -> "Kept"
            "reverted" -> "Reverted"
            "discarded" -> "Discarded"
            "stale" -> "Stale"
            "failed" -> "Failed"
            else -> words(str(row, "status"))
        }
    }

    private fun trialStatus(trial: JSONObject): String {
        val phase = str(trial, "phase").replace('_', ' ').lowercase(Locale.ROOT)
        // A null or missing settle_seconds_left becomes -1, which hides the countdown. For
        // example, phase "settle_wait" with 30 gives "Trial · settle wait, 30 s left".
        val seconds = if (trial.isNull("settle_seconds_left")) -1 else trial.optInt("settle_seconds_left", -1)
        return if (phase.isBlank()) "Trial" else "Trial · $phase" + if (seconds >= 0) ", $seconds s left" else ""
    }

    /**
     * Prefers the message; otherwise it uses the same key chain as title.
     */
    fun label(row: JSONObject): String = str(row, "message").ifBlank { title(row) }

    fun detail(row: JSONObject): String = listOf("message", "summary", "reason")
        .asSequence()
        .map { key -> str(row, key) }
        .firstOrNull { it.isNotBlank() }
        ?: "Review this proposal in Home Assistant."

    fun historyTitle(row: JSONObject): String = listOf("message", "title", "summary", "name", "reason")
        .asSequence()
        .map { key -> str(row, key) }
        .firstOrNull { it.isNotBlank() }
        ?: "Configuration update"

    /**
     * decided_at is tried before created_at. Blank, unparsable or non-positive values are skipped,
     * so the result is null when neither gives a positive epoch second.
     */
    fun dateEpochSecond(row: JSONObject): Long? = listOf("decided_at", "created_at")
        .asSequence()
        .map { key -> str(row, key) }
        .filter { it.isNotBlank() }
        .mapNotNull { value -> runCatching { OffsetDateTime.parse(value).toEpochSecond() }.getOrNull() }
        .firstOrNull { it > 0 }
}
