package com.calrenia.app.data

import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class DemoGateway(private val scope: CoroutineScope) : Gateway {
    private val lock = Any()
    private val subjects = linkedMapOf<String, JSONObject>()
    private val placements = mutableListOf<JSONObject>()
    private val conversations = linkedMapOf<String, JSONObject>()
    private val messages = linkedMapOf<String, MutableList<JSONObject>>()
    private val schedules = linkedMapOf<String, JSONObject>()
    private var reviewJob: Job? = null
    private var reviewLastResult: JSONObject? = null
    private var reviewLastRun = 0L
    private var reasoningEffort = ""
    private var reviewEnabled = false
    private var reviewInterval = 360
    private var reviewPrompt = "Review the garden's recent observations and climate. Suggest careful next steps."

    private fun assistantConfig(): JSONObject {
        return obj(
            "provider" to "demo",
            "provider_mode" to "openai_compatible",
            "model" to "Offline demonstration",
            "reasoning_effort" to reasoningEffort,
            "model_metadata" to JSONArray().put(
                obj("id" to "Offline demonstration", "efforts" to JSONArray(DEMO_EFFORTS.drop(1)))
            ),
            "autonomy" to "propose",
            "max_upload_mb" to 16,
            "max_message_chars" to 12000,
            "review" to obj("enabled" to reviewEnabled),
        )
    }

    /** Demo subject movement — resolve the open period and append a new one. */
    private fun moveSubject(data: JSONObject): JSONObject {
        val subjectId = required(data, "subject_id")
        val targetId = required(data, "target_id")
        val relation = required(data, "relation")
        val attached = mapOf("in_zone" to "zone", "member_of" to "plant_group", "in_grow" to "grow", "located_in" to "location")
        val targetKind = attached[relation] ?: throw ApiException("invalid_input", "Unsupported relationship.")
        val rawTs = data.opt("ts")
        // The type check comes first because optLong would also coerce a string or a fraction.
        // Only integer times from 0 up to now pass.
        if (!(rawTs is Int || rawTs is Long) || data.optLong("ts") !in 0L..getNow()) throw ApiException("invalid_input", "Choose a valid present or past time.")
        val ts = data.getLong("ts")
        val subject = find(subjects, subjectId)
        val target = find(subjects, targetId)
        if (subject.optLong("archived_ts") > 0L || target.optLong("archived_ts") > 0L) throw ApiException("invalid_input", "Choose existing active subjects.")
        if (subjectId == targetId || target.optString("kind") != targetKind) throw ApiException("invalid_input", "Choose a different target of the correct kind.")

        val periods = placements.filter { it.optString("subject_id") == subjectId && it.optString("relation") == relation }
        // An open period has a null end_ts, which optLong reads as 0, so only closed periods
        // ending after ts trigger this. A period starting exactly at ts does not trigger it.
        if (periods.any { it.optLong("start_ts") > ts || it.optLong("end_ts") > ts }) {
            throw ApiException("invalid_input", "This move would contradict later recorded history.")
        }
        val current = periods.lastOrNull { it.isNull("end_ts") }
        // Moving to the current target records no event and closes no period.
        if (current != null && current.optString("target_id") == targetId) return obj("subject_id" to subjectId, "placement_id" to current.optString("id"), "event_id" to current.optString("source_event_id"), "unchanged" to true, "moved_member_ids" to JSONArray())
        if (relation == "member_of") {
            // Walk the target's open memberships to reject cycles.
            val seen = mutableSetOf<String>()
            // Breadth-first walk up from the target along open memberships. Reaching the subject
            // means the new membership would close a loop.
            val pending = ArrayDeque(listOf(targetId))
            while (pending.isNotEmpty()) {
                val itemId = pending.removeFirst()
                if (itemId == subjectId) throw ApiException("invalid_input", "Membership cannot create a cycle.")
                // The subject check runs before this, and seen stops an already looping chain from
                // spinning forever.
                if (!seen.add(itemId)) continue
                placements.filter { it.optString("subject_id") == itemId && it.optString("relation") == "member_of" && it.isNull("end_ts") }.forEach { pending.add(it.optString("target_id")) }
            }
        }
        // Moving a plant group between zones carries along its open, non-archived plant members.
        val children = if (subject.optString("kind") == "plant_group" && relation == "in_zone") placements.filter { it.optString("target_id") == subjectId && it.optString("relation") == "member_of" && it.isNull("end_ts") }
            .map { it.optString("subject_id") }.filter { subjects[it]?.optString("kind") == "plant" && subjects[it]?.optLong("archived_ts") == 0L } else emptyList()
        // This runs for every member before any member is moved, so a conflict cannot leave the
        // group half moved.
        if (children.any { id -> placements.any { it.optString("subject_id") == id && it.optString("relation") == "in_zone" && (it.optLong("start_ts") > ts || it.optLong("end_ts") > ts) } }) {
            throw ApiException("invalid_input", "A group member has a later placement. Choose a later time.")
        }
        // Members go to the same target at the same ts. Only plants are cascaded, so recursion
        // stops one level down. Their move events are created before the group's event.
        val movedMembers = children.map { moveSubject(obj("subject_id" to it, "target_id" to targetId, "relation" to relation, "ts" to ts)) }
        val event = createEvent(
            obj(
                "type" to "move",
                "subtype" to relation,
                "title" to "${subject.optString("name")} \u2192 ${target.optString("name")}",
                "ts" to ts,
                "subject_ids" to JSONArray(listOf(subjectId, targetId) + children),
            )
        )
        // The old period ends at the same ts the new one starts, so periods for a relation abut
        // without gaps.
        current?.put("end_ts", ts)
        val placement = obj("id" to id(), "subject_id" to subjectId, "target_id" to targetId, "relation" to relation, "start_ts" to ts, "end_ts" to JSONObject.NULL, "source_event_id" to event.getString("id"))
        placements.add(placement)
        touch("placements", "subjects", "events")
        return obj("subject_id" to subjectId, "placement_id" to placement.getString("id"), "event_id" to event.getString("id"), "unchanged" to false, "moved_member_ids" to JSONArray(children), "member_moves" to array(movedMembers))
    }

    private fun activeSchedule(id: String): JSONObject {
        val schedule = find(schedules, id)
        // Deleted schedules stay in the map but are reported as missing.
        if (schedule.optLong("deleted_ts") > 0L) throw ApiException("not_found", "Schedule not found.")
        return schedule
    }

    private fun setScheduleWhen(row: JSONObject, whenData: JSONObject) {
        validateWhen(whenData)
        val zone = ZonedDateTime.ofInstant(Instant.ofEpochSecond(getNow()), ZoneId.systemDefault())
        val kind = when {
            whenData.has("daily_at") -> "daily"
            whenData.has("every_minutes") -> "interval"
            else -> "once"
        }
        val next = when {
            whenData.has("daily_at") -> {
                val value = zone.toLocalDate().atTime(LocalTime.parse(whenData.getString("daily_at"))).atZone(zone.zone)
                // The daily time counts only if it is strictly later than now. At 14:00, "09:00"
                // gives tomorrow 09:00, and at exactly 09:00 it also gives tomorrow.
                if (value.isAfter(zone)) value else value.plusDays(1)
            }
            whenData.has("run_at_local") -> LocalDateTime.parse(whenData.getString("run_at_local")).atZone(zone.zone)
            else -> Instant.ofEpochSecond(getNow() + whenData.optLong("in_minutes", whenData.optLong("every_minutes", 60)) * 60).atZone(ZoneId.systemDefault())
        }
        // Both run_at_local and in-minutes requests are stored as "once", and only that kind keeps
        // run_at_ts.
        row.put("kind", kind).put("interval_minutes", if (kind == "interval") whenData.getInt("every_minutes") else JSONObject.NULL)
            .put("daily_time", if (kind == "daily") whenData.getString("daily_at") else JSONObject.NULL)
            .put("run_at_ts", if (kind == "once") next.toEpochSecond() else JSONObject.NULL)
            .put("next_run_ts", next.toEpochSecond()).put("next_run_local", localTime(next.toEpochSecond()))
    }

    private fun backgroundConversation(title: String, origin: String, content: String): String {
        val id = id()
        // The preview keeps at most 160 characters. The conversation starts with its single
        // assistant message.
        conversations[id] = obj("id" to id, "title" to title, "origin" to origin, "running" to false, "started_ts" to getNow(), "last_message_ts" to getNow(), "last_message_role" to "assistant", "last_message_preview" to content.take(160), "message_count" to 1)
        messages[id] = mutableListOf(obj("id" to id(), "role" to "assistant", "content" to content, "ts" to getNow(), "turn_status" to "complete"))
        touch("conversations")
        return id
    }

    private fun runSchedule(data: JSONObject): JSONObject {
        val schedule = activeSchedule(required(data, "id"))
        val title = schedule.optString("title")
        val conversation = backgroundConversation(title, "schedule", "Demo scheduled review completed. The garden remains close to its climate targets.\n\nInstruction: ${schedule.optString("instruction")}")
        // Each run replaces conversation_id with the newest conversation.
        schedule.put("last_run_local", localTime(getNow())).put("last_run_ts", getNow()).put("conversation_id", conversation)
        touch("schedules")
        return obj("ok" to true, "conversation_id" to conversation, "message" to "Scheduled review completed.")
    }

    /**
     * The prompt is exposed under both prompt and review_prompt, and last_error is always null
     * here.
     */
    private fun reviewStatus() = obj("enabled" to reviewEnabled, "running" to (reviewJob?.isActive == true), "interval_minutes" to reviewInterval, "prompt" to reviewPrompt, "review_prompt" to reviewPrompt, "default_prompt" to "Review the garden's recent observations and climate. Suggest careful next steps.", "last_run_ts" to reviewLastRun, "last_result" to reviewLastResult, "last_error" to JSONObject.NULL)

    private fun startReview(): JSONObject {
        if (!reviewEnabled) return obj("queued" to false, "message" to "Plant review is disabled.")
        // Only one review runs at a time. A new one can start once the job finishes and clears
        // reviewJob.
        if (reviewJob?.isActive == true) return obj("queued" to false, "message" to "A review is already running.")
        reviewJob = scope.launch {
            delay(1200)
            // State is changed under lock after the delay, so readers never see a half-updated
            // result.
            synchronized(lock) {
                val conversation = backgroundConversation("Garden review", "review", "Demo garden review completed. Aurora, Sol and Juniper show steady progress. The climate is close to target; keep observing pot weight and new growth.")
                reviewLastRun = getNow()
                reviewLastResult = obj("conversation_id" to conversation, "summary" to "The garden is steady, with no urgent action needed.")
                reviewJob = null
                touch("settings", "conversations")
            }
        }
        touch("settings")
        return obj("queued" to true, "message" to "Review started.")
    }
}
