package com.calrenia.app.alerts

import org.json.JSONArray
import org.json.JSONObject

/**
 * Interprets Diary device-bridge WS events and tool results.
 */
object DiaryAlerts {

    /**
     * True when a `changed` event lists "changes" among its kinds.
     */
    fun touchesChanges(event: JSONObject): Boolean = changedKind(event, "changes")

    /**
     * True when a changed event lists "events" among its kinds.
     */
    fun touchesEvents(event: JSONObject): Boolean = changedKind(event, "events")

    /**
     * True when a `chat_turn` event reports that its turn is no longer running.
     */
    fun isTurnEnd(event: JSONObject): Boolean {
        if (event.optString("type") != "chat_turn") return false
        val turn = event.optJSONObject("turn") ?: return false
        // Running defaults to true, so a turn object without the flag never counts as ended.
        return !turn.optBoolean("running", true)
    }

    /**
     * A missing kinds array or another event type yields false; kinds must match exactly.
     */
    private fun changedKind(event: JSONObject, kind: String): Boolean {
        if (event.optString("type") != "changed") return false
        val kinds = event.optJSONArray("kinds") ?: return false
        for (i in 0 until kinds.length()) {
            if (kinds.optString(i) == kind) return true
        }
        return false
    }

    /**
     * Parse one WS message into a [DiaryAlert], or null when it is not an alert.
     *
     * Only device jobs waiting on the user raise an alert.
     */
    fun parse(event: JSONObject): DiaryAlert? {
        if (event.optString("type") != "host_job") return null

        val job = event.optJSONObject("job") ?: return null
        val id = job.optString("id")
        // A job without an id raises nothing, since both the alert id and the key are built from
        // it.
        if (id.isBlank()) return null

        val status = job.optString("status")
        val waiting = job.optJSONObject("waiting")
        val title = job.optString("title").ifBlank { "Device job" }

        // Step is part of the key, so each new waiting step raises again; both statuses share one
        // alert id per job, so the newer alert takes the place of the older.
        return when (status) {
            // A job step waiting on the user.
            "waiting_user" -> DiaryAlert(
                rule = "diary:job",
                dedupeKey = "job:$id:$status:${waiting?.optString("step").orEmpty()}",
                alert = Alert(
                    id = "diary:job:$id",
                    severity = AlertSeverity.Info,
                    title = "Device job needs you",
                    body = waiting?.optString("prompt").orEmpty().ifBlank { title },
                    target = AlertTarget.Assistant,
                ),
            )

            // A proposed job awaiting the user's approval.
            "proposed" -> DiaryAlert(
                rule = "diary:job",
                dedupeKey = "job:$id:$status",
                alert = Alert(
                    id = "diary:job:$id",
                    severity = AlertSeverity.Info,
                    title = "Device job waiting for approval",
                    body = title,
                    target = AlertTarget.Assistant,
                ),
            )

            // Any other status asks nothing of the user.
            else -> null
        }
    }

    /**
     * An alert for a review `last_result` that carries findings.
     *
     * A result with an `outcome` field raises nothing.
     */
    fun reviewFinding(result: Any?): DiaryAlert? {
        val last = (result as? JSONObject)?.optJSONObject("last_result") ?: return null
        if (last.has("outcome")) return null
        val eventId = last.optString("event_id")
        if (eventId.isBlank()) return null
        // Only the first finding is shown, capped at 300 characters; with none, the body falls
        // back to the open-the-app text.
        val findings = last.optJSONArray("findings")?.optString(0).orEmpty().trim()
        // The alert id is fixed, so at most one review alert exists at a time; each new event_id
        // still raises afresh.
        return DiaryAlert(
            rule = "diary:review",
            dedupeKey = "review:$eventId",
            alert = Alert(
                id = "diary:review",
                severity = AlertSeverity.Info,
                title = "Plant review found a problem",
                body = findings.ifBlank { "Open the app to read it." }.take(300),
                target = AlertTarget.Assistant,
            ),
        )
    }

    /**
     * One alert per staged change set awaiting a decision.
     *
     * [result] may be a bare array, or an object holding the sets under
     * `changesets`, `items` or `changes`. Sets without a `status` count as staged.
     */
    fun stagedChanges(result: Any?): List<DiaryAlert> {
        // The first key present wins: an empty changesets array is used as is, without looking at
        // items or changes.
        val sets = when (result) {
            is JSONArray -> result
            is JSONObject -> result.optJSONArray("changesets")
                ?: result.optJSONArray("items")
                ?: result.optJSONArray("changes")
            else -> null
        } ?: return emptyList()

        val out = ArrayList<DiaryAlert>()
        for (i in 0 until sets.length()) {
            // Entries that are not objects, or that lack an id, are skipped.
            val set = sets.optJSONObject(i) ?: continue
            val id = set.optString("id")
            if (id.isBlank()) continue
            if (set.has("status") && set.optString("status") != "staged") continue
            // Title wins; summary is used only when title is blank.
            val summary = set.optString("title").ifBlank { set.optString("summary") }
            out += DiaryAlert(
                rule = "diary:changes",
                dedupeKey = "changeset:$id",
                alert = Alert(
                    id = "diary:changes:$id",
                    severity = AlertSeverity.Info,
                    title = "Suggested change to review",
                    body = summary.ifBlank { "Open Suggested changes to apply or discard it." }
                        .take(300),
                    target = AlertTarget.Assistant,
                ),
            )
        }
        return out
    }
}
