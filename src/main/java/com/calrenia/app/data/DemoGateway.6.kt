package com.calrenia.app.data

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps every record in memory, keyed by its id. Each map starts empty and nothing outlives the
 * instance.
 */
class DemoGateway : Gateway {
    private val events = mutableMapOf<String, JSONObject>()

    private val changesets = mutableMapOf<String, JSONObject>()

    private val schedules = mutableMapOf<String, JSONObject>()

    private val candidates = mutableMapOf<String, JSONObject>()

    private fun taxonomy() = JSONObject("""{"categories":[{"id":"nutrient_deficiency","name":"Nutrient deficiency","labels":[{"id":"nitrogen","name":"Nitrogen"},{"id":"phosphorus","name":"Phosphorus"},{"id":"potassium","name":"Potassium"},{"id":"calcium","name":"Calcium"},{"id":"magnesium","name":"Magnesium"},{"id":"sulfur","name":"Sulfur"},{"id":"iron","name":"Iron"},{"id":"manganese","name":"Manganese"},{"id":"zinc","name":"Zinc"},{"id":"boron","name":"Boron"},{"id":"copper","name":"Copper"},{"id":"molybdenum","name":"Molybdenum"},{"id":"silicon","name":"Silicon"}]},{"id":"nutrient_excess","name":"Nutrient excess","labels":[{"id":"nitrogen_toxicity","name":"Nitrogen toxicity"},{"id":"nutrient_burn","name":"Nutrient burn"},{"id":"salt_buildup","name":"Salt buildup"}]},{"id":"ph_lockout","name":"pH lockout","labels":[{"id":"ph_too_high","name":"pH too high"},{"id":"ph_too_low","name":"pH too low"}]},{"id":"watering","name":"Watering","labels":[{"id":"overwatering","name":"Overwatering"},{"id":"underwatering","name":"Underwatering"},{"id":"root_bound","name":"Root bound"}]},{"id":"environment","name":"Environment","labels":[{"id":"heat_stress","name":"Heat stress"},{"id":"cold_stress","name":"Cold stress"},{"id":"light_burn","name":"Light burn"},{"id":"light_bleaching","name":"Light bleaching"},{"id":"low_humidity","name":"Low humidity"},{"id":"high_humidity","name":"High humidity"},{"id":"wind_burn","name":"Wind burn"},{"id":"vpd_stress","name":"VPD stress"},{"id":"light_leak","name":"Light leak"}]},{"id":"pest","name":"Pests","labels":[{"id":"spider_mites","name":"Spider mites"},{"id":"thrips","name":"Thrips"},{"id":"fungus_gnats","name":"Fungus gnats"},{"id":"aphids","name":"Aphids"},{"id":"whiteflies","name":"Whiteflies"},{"id":"caterpillars","name":"Caterpillars"},{"id":"leaf_miners","name":"Leaf miners"},{"id":"russet_mites","name":"Russet mites"},{"id":"broad_mites","name":"Broad mites"},{"id":"mealybugs","name":"Mealybugs"},{"id":"root_aphids","name":"Root aphids"}]},{"id":"disease","name":"Diseases","labels":[{"id":"powdery_mildew","name":"Powdery mildew"},{"id":"bud_rot","name":"Bud rot"},{"id":"root_rot","name":"Root rot"},{"id":"leaf_septoria","name":"Leaf septoria"},{"id":"fusarium","name":"Fusarium"},{"id":"damping_off","name":"Damping off"},{"id":"hop_latent_viroid","name":"Hop latent viroid"},{"id":"mosaic_virus","name":"Mosaic virus"}]},{"id":"development","name":"Development","labels":[{"id":"hermaphrodite","name":"Hermaphrodite"},{"id":"mutation","name":"Mutation"},{"id":"foxtailing","name":"Foxtailing"},{"id":"revegetation","name":"Revegetation"},{"id":"senescence","name":"Senescence"}]},{"id":"physical","name":"Physical damage","labels":[{"id":"mechanical_damage","name":"Mechanical damage"},{"id":"training_damage","name":"Training damage"},{"id":"spray_damage","name":"Spray damage"}]},{"id":"healthy","name":"Healthy","labels":[{"id":"healthy_leaf","name":"Healthy leaf"},{"id":"healthy_flower","name":"Healthy flower"},{"id":"healthy_plant","name":"Healthy plant"}]},{"id":"other","name":"Other","labels":[{"id":"unknown","name":"Unknown"}]}]}""")

    private fun createEvent(data: JSONObject): JSONObject {
        // The listed fields are the starting values of a new entry: a confirmed note stamped now,
        // with no subjects or attachments and fixed sample climate readings.
        val event = update(obj(
            "id" to id(),
            "type" to "note",
            "status" to "confirmed",
            "ts" to getNow(),
            "subject_ids" to JSONArray(),
            "attachments" to JSONArray(),
            "env" to obj(
                "temperature" to 24.6,
                "humidity" to 62
            )
        ), data)
        // This check runs after the merge, so an entry is refused when both title and body are
        // blank. A refused entry is never stored.
        if (event.optString("title").isBlank() && event.optString("body").isBlank()) {
            throw ApiException("invalid_input", "Add a title or a note to this entry.")
        }
        events[event.getString("id")] = event
        touch("events")
        return event
    }

    private fun changeAction(command: String, data: JSONObject): JSONObject {
        val changeSet = find(changesets, required(data, "id"))
        // The command is matched by its ending. Revert needs an applied change set; apply and
        // discard both need a staged one.
        val expected = if (command.endsWith("revert")) "applied" else "staged"
        if (changeSet.optString("status") != expected) {
            throw ApiException("invalid_state", "This change set is ${changeSet.optString("status")}. Refresh to see the latest state.")
        }
        val changes = changeSet.optJSONArray("changes") ?: JSONArray()
        for (index in 0 until changes.length()) {
            val change = changes.getJSONObject(index)
            val targetId = change.optString("target_id")
            if (command.endsWith("apply") && change.optString("target") == "entry") {
                // Applying never overwrites an entry that already exists under the target id.
                if (events.containsKey(targetId)) {
                    throw ApiException("conflict", "An entry with this ID already exists. Refresh the diary.")
                }
                val after = change.getJSONObject("after")
                // The new entry is a copy of "after" with its id forced to the target id and its
                // attachments emptied.
                events[targetId] = copy(after).put("id", targetId).put("attachments", JSONArray())
            } else if (command.endsWith("revert") && change.optString("target") == "entry") {
                // Reverting marks the entry with deleted_ts rather than removing it. A target that
                // is missing is skipped.
                events[targetId]?.put("deleted_ts", getNow())
            }
        }
        // Discard changes only the status and leaves every entry untouched.
        changeSet.put(
            "status",
            when {
                command.endsWith("apply") -> "applied"
                command.endsWith("discard") -> "discarded"
                else -> "reverted"
            }
        )
        if (command.endsWith("apply")) {
            changeSet.put("applied_ts", getNow())
        }
        if (command.endsWith("revert")) {
            changeSet.put("reverted_ts", getNow())
        }
        touch("changes", "events", "conversations")
        return changeSet
    }

    private fun validateWhen(whenData: JSONObject) {
        // Exactly one kind of schedule time must be given.
        val keys = listOf("in_minutes", "every_minutes", "daily_at", "run_at_local").filter(whenData::has)
        // Giving no schedule time, or more than one kind at once, is refused.
        if (keys.size != 1) {
            throw ApiException("invalid_input", "Choose exactly one schedule time.")
        }
        when (keys.single()) {
            "in_minutes" -> if (whenData.optInt("in_minutes") < 1) throw ApiException("invalid_input", "Delay must be at least one minute.")
            "every_minutes" -> if (whenData.optInt("every_minutes") < 5) throw ApiException("invalid_input", "Repeating schedules need at least five minutes.")
            "daily_at" -> if (!Regex("([01][0-9]|2[0-3]):[0-5][0-9]").matches(whenData.optString("daily_at"))) {
                throw ApiException("invalid_input", "Use a 24-hour time such as 19:00.")
            }
            "run_at_local" -> {
                val date = try {
                    LocalDateTime.parse(whenData.optString("run_at_local"))
                } catch (_: Exception) {
                    throw ApiException("invalid_input", "Use a local date and time such as 2026-10-04T19:00.")
                }
                // The time is read in the device's default zone and compared in epoch seconds. A
                // time equal to now counts as past.
                if (date.atZone(ZoneId.systemDefault()).toEpochSecond() <= getNow()) {
                    throw ApiException("invalid_input", "Choose a future date and time.")
                }
            }
        }
    }

    private fun createSchedule(data: JSONObject): JSONObject {
        required(data, "title")
        required(data, "instruction")
        // Only schedules that are enabled and not deleted count toward the cap of 50. The cap is
        // checked before the time is validated.
        if (schedules.values.count { it.optBoolean("enabled") && it.optLong("deleted_ts") == 0L } >= 50) {
            throw ApiException("invalid_input", "Maximum of 50 active schedules reached.")
        }
        val whenData = data.optJSONObject("when") ?: throw ApiException("invalid_input", "Choose a schedule time.")
        validateWhen(whenData)
        val schedule = update(obj("id" to id(), "enabled" to true, "notify" to true, "created_ts" to getNow()), data)
        setScheduleWhen(schedule, whenData)
        schedules[schedule.getString("id")] = schedule
        touch("schedules")
        return schedule
    }

    private fun candidateList(): JSONObject {
        val open = mutableListOf<JSONObject>()
        val history = mutableListOf<JSONObject>()
        for (candidate in candidates.values) {
            // Proposed, stale and trial candidates are open. Every other status goes to history.
            if (candidate.optString("status") in setOf("proposed", "stale", "trial")) {
                open.add(candidate)
            } else {
                history.add(candidate)
            }
        }
        // Listings leave out the internal "reads" counter. They work on copies, so the stored rows
        // keep it.
        fun compact(list: List<JSONObject>) = array(list.map { candidate ->
            copy(candidate).also { it.remove("reads") }
        })
        return obj(
            "candidates" to compact(open),
            "history" to compact(history),
            "base_sha" to "demo",
            "review_url" to "/app/local_riti_sync"
        )
    }

    private fun compactCandidate(row: JSONObject): JSONObject {
        val revert = row.optJSONObject("revert")
        val compact = obj(
            "id" to row.getString("id"),
            "name" to row.getString("name"),
            "status" to row.getString("status"),
            "sha" to row.getString("sha"),
            "files" to row.getJSONArray("files").length(),
            "reason" to row.getString("reason")
        )
        // Optional keys are copied only when present and not JSON null.
        listOf("decided_at", "reverted_at", "reverted_by", "reverts", "revert", "trial").forEach { key ->
            row.opt(key).takeIf { it != null && it != JSONObject.NULL }?.let { compact.put(key, it) }
        }
        // "reverting" is true while a kept candidate has a revert that is still proposed or in
        // trial.
        compact.put("reverting", row.getString("status") == "kept" && revert?.optString("status") in setOf("proposed", "trial"))
        return compact
    }

    private fun candidateAction(action: String, id: String): JSONObject {
        val candidate = candidates[id] ?: throw ApiException("invalid_input", "Unknown proposal id")
        val status = candidate.getString("status")
        // Candidate timestamps are ISO-8601 strings in UTC, unlike the epoch seconds stored on
        // entries and change sets.
        val now = Instant.ofEpochSecond(getNow()).toString()
        when (action) {
            "apply" -> {
                if (status == "stale") throw ApiException("conflict", "This proposal is based on an outdated state; ask the assistant for a new one.")
                if (status != "proposed") throw ApiException("refused", "A $status proposal cannot be applied.")
                // Applying starts a trial with the read counter at zero and a 60-second settling
                // phase.
                candidate.put("status", "trial").put("reads", 0).put("trial", obj("phase" to "settling", "settle_seconds_left" to 60))
            }
            "revert" -> {
                if (status == "trial") {
                    candidate.put("status", "reverted").put("reverted_at", now).remove("trial")
                } else if (status == "kept" && !candidate.has("revert")) {
                    // A kept candidate is not reverted directly. It gets a nested revert in trial,
                    // and a second revert request is refused once that exists.
                    candidate.put("revert", obj("id" to "revert-$id", "status" to "trial", "reason" to ""))
                } else {
                    throw ApiException("refused", "A $status proposal cannot be reverted.")
                }
            }
            // Any other action advances a running trial.
            else -> {
                // A trial ends on its second advance. The first sets reads to 1 and settling to 30
                // seconds; the next one marks the candidate kept.
                if (status == "trial") {
                    if (candidate.getInt("reads") == 0) {
                        candidate.put("reads", 1).put("trial", obj("phase" to "settling", "settle_seconds_left" to 30))
                    } else {
                        candidate.put("status", "kept").put("decided_at", now).remove("trial")
                    }
                } else if (status == "kept") {
                    val revert = candidate.optJSONObject("revert")
                    if (revert?.optString("status") == "trial") {
                        // Advancing a revert in trial marks the candidate reverted and the revert
                        // itself kept.
                        candidate.put("status", "reverted").put("reverted_at", now).getJSONObject("revert").put("status", "kept")
                    }
                }
            }
        }
        // Returns the compact form of the one candidate, not the whole list.
        return compactCandidate(candidate)
    }

}
