package com.calrenia.app.data

import com.calrenia.app.core.net.EntityStore
import com.calrenia.app.core.net.HistoryCodec
import java.time.ZoneId
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * On-device demo gateway that answers API calls from in-memory data.
 */
class DemoGateway : Gateway {
    private var reviewEnabled = false
    private var reviewJob: Job? = null
    private val _entities = MutableStateFlow<Map<String, EntityState>>(emptyMap())
    private val lock = Any()
    private val sequence = AtomicInteger()
    /**
     * Insertion-ordered maps make listings come back in creation order.
     */
    private val subjects = LinkedHashMap<String, JSONObject>()
    private val events = LinkedHashMap<String, JSONObject>()
    private val notes = LinkedHashMap<String, JSONObject>()
    private val strains = LinkedHashMap<String, JSONObject>()
    private val memories = LinkedHashMap<String, JSONObject>()
    private val symptoms = LinkedHashMap<String, JSONObject>()
    private val photos = LinkedHashMap<String, JSONObject>()
    private val conversations = LinkedHashMap<String, JSONObject>()
    private val messages = LinkedHashMap<String, MutableList<JSONObject>>()
    private val changesets = LinkedHashMap<String, JSONObject>()
    private val requests = LinkedHashMap<String, JSONObject>()
    private val schedules = LinkedHashMap<String, JSONObject>()
    /**
     * Placements are only appended. The last open one for a subject is its current placement.
     */
    private val placements = mutableListOf<JSONObject>()
    private val jobs = LinkedHashMap<String, JSONObject>()
    /**
     * Keyed by stream revision. activeTurns maps each conversation to its revision.
     */
    private val streams = mutableMapOf<Int, Job>()
    private val activeTurns = mutableMapOf<String, Int>()
    private val callbacks = mutableMapOf<Int, (JSONObject) -> Unit>()
    private val permanentGrants = mutableSetOf<String>()
    private var reasoningEffort: String? = null
    private var reviewInterval: Int
    private var reviewPrompt: String

    /**
     * The whole dispatch runs under one lock, so every map and list below is read and written by
     * one caller at a time. Nothing in this block may suspend.
     */
    override suspend fun call(name: String, data: JSONObject): Any = synchronized(lock) {
        val type = CommandPolicy.type(name).removePrefix("grow_diary/")
        val result: Any = when (type) {
            "config/get_host" -> obj("operator" to obj("reachable" to true, "enabled" to true, "version" to "3.3.2"), "enabled" to true, "independent" to false, "review_url" to "/app/local_riti_sync")
            "manifest/get" -> obj("version" to "3.3.2")
            "auth/current_user" -> obj("id" to "demo", "name" to "Demo gardener", "is_admin" to true)
            "auth/sign_path" -> obj("path" to data.optString("path"))

            "storage/usage" -> obj("total_bytes" to 524_288, "items" to obj("subjects" to subjects.size, "events" to events.size, "photos" to photos.size), "disk" to obj("free_bytes" to 68_719_476_736L), "measured_ts" to now)

            "entity_access/get" -> obj("entities" to JSONArray(permanentGrants.toList()))
            "entity_access/resolve" -> {
                // The decision is checked before the lookup, so a bad decision fails even for an
                // unknown id.
                val decision = required(data, "decision")
                if (decision !in setOf("deny", "once", "forever")) throw ApiException("invalid_input", "Choose deny, once, or forever.")
                val request = find(requests, required(data, "id"))
                // A request resolves once. Later calls fail even if they repeat the same decision.
                if (request.optString("status") != "pending") throw ApiException("invalid_state", "This request is already resolved.")
                // Both once and forever grant access, but only forever adds the ids to
                // permanentGrants.
                request.put("status", if (decision == "deny") "denied" else "granted").put("decision", decision)
                // A request without entity_ids grants nothing permanent.
                if (decision == "forever") (request.optJSONArray("entity_ids") ?: JSONArray()).let { ids ->
                    for (index in 0 until ids.length()) permanentGrants += ids.optString(index)
                }
                touch("conversations")
                request
            }
            "entity_access/requests" -> obj("requests" to array(requests.values.filter { data.optString("conversation_id").isBlank() || it.optString("conversation_id") == data.optString("conversation_id") }))

            "config/get_git" -> obj("review_url" to "/app/local_riti_sync", "operator" to obj("reachable" to true, "enabled" to true, "version" to "3.3.2"))
            "review/status" -> reviewStatus()
            "review/run" -> startReview()
            "review/cancel" -> {
                // Read before cancelling so the reply reports whether a review was actually
                // running.
                val wasRunning = reviewJob?.isActive == true
                reviewJob?.cancel()
                reviewJob = null
                touch("settings")
                obj("cancelled" to wasRunning, "message" to if (wasRunning) "Review cancelled" else "No review is running")
            }
            "review/set" -> {
                // optInt gives 0 for a value that is not a number, and 0 falls outside 5..10080,
                // so bad input is rejected here.
                val interval = if (data.has("interval_minutes")) data.optInt("interval_minutes") else null
                if (interval != null && interval !in 5..10080) throw ApiException("invalid_input", "Review interval must be between 5 and 10,080 minutes.")
                // optString gives an empty string for a missing prompt, so the length check passes
                // when no prompt is sent.
                if (data.optString("prompt").length > 12_000) throw ApiException("invalid_input", "Keep the review prompt under 12,000 characters.")
                // Every check runs before any field is assigned, so a rejected request leaves the
                // settings unchanged.
                reviewEnabled = data.optBoolean("enabled", reviewEnabled)
                reviewInterval = data.optInt("interval_minutes", reviewInterval)
                if (data.has("prompt")) reviewPrompt = data.optString("prompt")
                touch("settings")
                reviewStatus()
            }

            "search" -> {
                val term = required(data, "query")
                val selected = data.optString("type", "both")
                val limit = data.optInt("limit", 50)
                val offset = data.optInt("offset", 0)
                // Page size must be 1..200 and offset must not be negative.
                if (limit !in 1..200 || offset < 0) throw ApiException("invalid_input", "Invalid page size or offset.")
                // Here type picks events, messages or both, so it is removed before the request is
                // reused as the event listing filter.
                val eventHits = if (selected in setOf("events", "both")) listEntries(copy(data).also { it.remove("type") })
                    .filter { it.optString("status") !in setOf("superseded", "rejected") && (it.optString("title").contains(term, true) || it.optString("body").contains(term, true)) }
                    .drop(offset).take(limit).map { copy(it).put("type", "event") } else emptyList()
                // created_ts is compared as a string, newest first.
                val messageHits = if (selected in setOf("messages", "both")) messages.flatMap { (conversationId, rows) ->
                    rows.filter {
                        // Messages match case-insensitively, and only if their conversation still
                        // exists. A subject filter compares against the conversation's
                        // scope_subject_id.
                        it.optString("content").contains(term, true) &&
                            (data.optString("subject_id").isBlank() || conversations[conversationId]?.optString("scope_subject_id") == data.optString("subject_id")) &&
                            conversations.containsKey(conversationId)
                    }.map { copy(it).put("type", "message").put("conversation_id", conversationId) }
                }.sortedByDescending { it.optString("created_ts") }.drop(offset).take(limit) else emptyList()
                // Offset is applied to events and messages separately, then the combined list is
                // cut to limit with events first. With limit 50, 30 event hits and 40 message hits
                // give 30 events and 20 messages.
                array((eventHits + messageHits).take(limit))
            }
            "get_config" -> obj("version" to "2026.10.0", "location_name" to "Demo garden", "time_zone" to ZoneId.systemDefault().id, "state" to "RUNNING", "unit_system" to obj("temperature" to "°C", "length" to "km", "mass" to "g", "volume" to "L"))
            "get_states" -> allStates()
            "get_services" -> obj()

            "event/list" -> page(listEntries(data), data)
            "event/deleted" -> obj("events" to page(listEntries(data, true), data, 200))
            "event/get" -> find(events, required(data, "id"))
            "event/create" -> createEvent(data)
            "event/update" -> {
                // An edit never changes an event in place. A new event with a fresh id is stored,
                // its supersedes field points at the old id, and the old one is marked superseded.
                // Only the newest live version of an entry can be edited.
                val old = find(events, required(data, "id"))
                // A deleted entry must be restored before it can be edited.
                if (old.optLong("deleted_ts") > 0L) throw ApiException("not_found", "This entry was deleted. Restore it before editing.")
                // An entry counts as already replaced if it is marked superseded, or if any
                // undeleted event names it in supersedes.
                if (old.optString("status") == "superseded" || events.values.any { it.optString("supersedes") == old.optString("id") && it.optLong("deleted_ts") == 0L }) throw ApiException("conflict", "This entry has a newer version. Refresh before editing.")
                // The edit works on a copy, so the old version keeps its fields. The id and
                // supersedes are set after the merge so request data cannot override them, and the
                // new version starts with no attachments.
                val replacement = update(copy(old), data).put("id", id()).put("supersedes", old.getString("id")).put("status", "confirmed").put("attachments", JSONArray())
                old.put("status", "superseded")
                events[replacement.getString("id")] = replacement
                touch("events")
                replacement
            }
            "event/delete", "event/restore" -> find(events, required(data, "id")).also { it.put("deleted_ts", if (type.endsWith("delete")) now else JSONObject.NULL); touch("events") }

            "knowledge/list", "knowledge/search" -> page(notes.values.filter {
                // Query and tag match case-insensitively as substrings of the serialized JSON, so
                // key names and ids can match too.
                it.optLong("archived_ts") == 0L &&
                    (data.optString("query").isBlank() || it.toString().contains(data.optString("query"), true)) &&
                    (data.optString("tag").isBlank() || it.optJSONArray("tags").toString().contains(data.optString("tag"), true)) &&
                    subjectMatches(it, data.optString("subject_id"))
            }, data, if (type.endsWith("search")) 20 else 50)
            "knowledge/get" -> find(notes, required(data, "id"))
            "knowledge/create" -> update(obj("id" to id(), "created_ts" to now, "tags" to JSONArray()), data).put("title", required(data, "title")).put("body", required(data, "body")).also { notes[it.getString("id")] = it; touch("knowledge") }
            "knowledge/update" -> update(find(notes, required(data, "id")), data).also { touch("knowledge") }
            "knowledge/delete" -> find(notes, required(data, "id")).put("archived_ts", now).also { touch("knowledge") }

            "subject/list" -> page(subjects.values.filter { (data.optBoolean("archived") || it.optLong("archived_ts") == 0L) && (data.optString("kind").isBlank() || it.optString("kind") == data.optString("kind")) }, data)
            "subject/get" -> obj("subject" to find(subjects, required(data, "id")), "placement" to placements.lastOrNull { it.optString("subject_id") == data.optString("id") && it.isNull("end_ts") })
            "subject/update" -> find(subjects, required(data, "id")).also { old -> update(old, data, setOf("id", "archive")); if (data.has("archive")) old.put("archived_ts", if (data.optBoolean("archive")) now else JSONObject.NULL); touch("subjects") }
            "subject/placements" -> array(placements.filter { it.optString("subject_id") == data.optString("subject_id") }.reversed())
            "subject/move" -> moveSubject(data)
            "subject/create" -> {
                // Only these kinds can be created.
                val kind = required(data, "kind"); if (kind !in setOf("plant", "plant_group", "zone", "grow", "location")) throw ApiException("invalid_input", "Choose a plant, plant group, zone, grow, or location.")
                update(obj("id" to id(), "created_ts" to now, "attrs" to JSONObject()), data).put("name", required(data, "name")).also { subjects[it.getString("id")] = it; touch("subjects") }
            }

            "strain/list" -> page(strains.values.filter { data.optString("kind").isBlank() || it.optString("kind") == data.optString("kind") }, data)
            "strain/get" -> find(strains, required(data, "name"))
            "strain/upsert" -> {
                val strainName = required(data, "name")
                // Strains are keyed by name. An existing strain is merged with the new fields,
                // otherwise a new one is created.
                update(strains[strainName] ?: obj("name" to strainName), data).also { strains[strainName] = it; touch("strains") }
            }

            "memory/search", "memory/recall" -> {
                val subject = subjects[data.optString("subject_id")]
                // Only open placements (end_ts null) add scopes. These are the targets the subject
                // currently sits in.
                val scopes = placements.filter { it.optString("subject_id") == data.optString("subject_id") && it.isNull("end_ts") }.map { it.optString("target_id") }
                // Search matches text; recall matches global, placement/subject and strain scopes.
                array(memories.values.filter {
                    // && binds tighter than ||, so the archived check covers both branches. In
                    // recall a memory matches if it is global, if it is scoped to the subject or
                    // one of its open placement targets, or if it is a strain memory for the
                    // subject's strain.
                    it.optLong("archived_ts") == 0L && if (type.endsWith("search")) it.toString().contains(data.optString("query"), true)
                    else it.optString("scope") == "global" || it.optString("scope_key") in scopes + data.optString("subject_id") || it.optString("scope") == "strain" && subject?.optString("strain") == it.optString("scope_key")
                }.take(data.optInt("limit", 200).coerceIn(1, 200)))
            }
            "memory/create" -> update(obj("id" to id(), "created_ts" to now), data).put("body", required(data, "body")).also { memories[it.getString("id")] = it; touch("memories") }
            "memory/archive" -> find(memories, required(data, "id")).put("archived_ts", now).also { touch("memories") }

            "photo/list" -> array(photos.values.filter { it.optString("kind") == "photo" && subjectMatches(it, data.optString("subject_id")) && events[it.optString("event_id")]?.optLong("deleted_ts") == 0L }.take(200))
            "symptoms/list" -> {
                val filtered = symptoms.values.filter { row ->
                    row.optLong("deleted_ts") == 0L &&
                        (data.optString("query").isBlank() || row.toString().contains(data.optString("query"), true)) &&
                        listOf("category", "label", "source").all { key -> data.optString(key).isBlank() || row.optString(key) == data.optString(key) } &&
                        (!data.has("verified") || row.optBoolean("verified") == data.optBoolean("verified")) &&
                        subjectMatches(row, data.optString("subject_id"))
                }
                // Filtering happens before paging, so total counts every match and not only the
                // returned page. The limit defaults to 60 and page caps it at 200.
                obj("images" to page(filtered, copy(data).put("limit", data.optInt("limit", 60)), 200), "total" to filtered.size, "limit" to data.optInt("limit", 60), "offset" to data.optInt("offset", 0))
            }
            "symptoms/get" -> find(symptoms, required(data, "id"))
            "symptoms/add" -> {
                val attachment = find(photos, required(data, "attachment_id"))
                if (attachment.optString("kind") != "photo") throw ApiException("invalid_input", "Choose a diary photo.")
                val category = required(data, "category"); required(data, "label")
                val categories = taxonomy().getJSONArray("categories")
                // The category must exist in the taxonomy. The label only has to be present.
                if ((0 until categories.length()).none { categories.getJSONObject(it).optString("id") == category }) throw ApiException("invalid_input", "Choose a symptom category.")
                // A photo already linked to a live symptom is not added twice. The existing row
                // comes back as a copy marked deduplicated, and nothing is stored or touched.
                val existing = symptoms.values.firstOrNull { it.optString("attachment_id") == attachment.optString("id") && it.optLong("deleted_ts") == 0L }
                if (existing != null) copy(existing).put("deduplicated", true)
                else update(obj("id" to id(), "verified" to true, "source" to "user", "created_ts" to now, "deduplicated" to false, "subject_ids" to attachment.optJSONArray("subject_ids")), data).also { symptoms[it.getString("id")] = it; touch("symptoms") }
            }
            "symptoms/update", "symptoms/delete", "symptoms/restore" -> find(symptoms, required(data, "id")).also { row ->
                if (type.endsWith("update")) { update(row, data); row.remove("label_name"); row.remove("category_name") } else row.put("deleted_ts", if (type.endsWith("delete")) now else JSONObject.NULL)
                touch("symptoms")
            }
            "symptoms/taxonomy" -> taxonomy()
            "symptoms/export" -> obj("name" to "symptom-library-demo${if (data.optBoolean("verified_only")) "-verified" else ""}.zip", "url" to "/api/grow_diary/symptoms/export/symptom-library-demo${if (data.optBoolean("verified_only")) "-verified" else ""}.zip")

            "chronicle/coverage" -> obj("entities" to JSONArray().put(obj("entity_id" to "sensor.demo_temperature", "first_ts" to now - 30 * 86_400, "last_ts" to now, "samples" to 8_640)))
            "chronicle/series" -> series(data)
            "chronicle/entities" -> JSONArray().put(obj("entity_id" to "sensor.demo_temperature", "name" to "Garden temperature", "unit" to "°C")).put(obj("entity_id" to "sensor.demo_humidity", "name" to "Garden humidity", "unit" to "%")).put(obj("entity_id" to "sensor.demo_vpd", "name" to "Garden VPD", "unit" to "kPa"))
            "history/history_during_period" -> {
                val entityIds = data.optJSONArray("entity_ids")
                // Without entity_ids the reply is an empty history.
                val ids = if (entityIds != null) (0 until entityIds.length()).map { entityIds.optString(it) } else emptyList()
                // With no start or end the window is the last 86,400 seconds (one day) ending now.
                val start = EntityStore.timestamp(data.opt("start_time")) ?: (now - 86_400).toDouble()
                val end = EntityStore.timestamp(data.opt("end_time")) ?: now.toDouble()
                // The state map is read once so every entity's history is built from the same
                // snapshot.
                val states = _entities.value
                HistoryCodec.encode(ids.associateWith { entityId -> syntheticHistory(states[entityId], start, end) })
            }

            "schedule/list" -> array(schedules.values.filter { it.optLong("deleted_ts") == 0L && (data.optBoolean("include_disabled") || it.optBoolean("enabled")) })
            "schedule/create" -> createSchedule(data)
            "schedule/update" -> activeSchedule(required(data, "id")).also { old -> data.optJSONObject("when")?.let { validateWhen(it) }; if (data.has("title")) required(data, "title"); if (data.has("instruction")) required(data, "instruction"); update(old, data); data.optJSONObject("when")?.let { setScheduleWhen(old, it) }; touch("schedules") }
            "schedule/delete" -> activeSchedule(required(data, "id")).put("deleted_ts", now).put("enabled", false).also { touch("schedules") }
            "schedule/run_now" -> runSchedule(data)

            "chat/conversations" -> page(conversations.values.filter { (data.optBoolean("include_archived") || it.optLong("archived_ts") == 0L) && (data.optString("subject_id").isBlank() || it.optString("scope_subject_id") == data.optString("subject_id")) }.sortedByDescending { it.optString("updated_ts") }, data)
            "chat/messages" -> {
                // find throws for an unknown conversation, and its result is not needed. The limit
                // is clamped to 1..500 and the latest messages are returned.
                val conversationId = required(data, "conversation_id"); find(conversations, conversationId); obj("messages" to array((messages[conversationId].orEmpty()).takeLast(data.optInt("limit", 500).coerceIn(1, 500))), "proposals" to JSONArray(), "changesets" to array(changesets.values.filter { it.optString("conversation_id") == conversationId }))
            }
            "chat/archive" -> find(conversations, required(data, "conversation_id")).put("archived_ts", if (data.optBoolean("archived")) now else JSONObject.NULL).also { touch("conversations") }
            "chat/cancel" -> {
                val conversationId = required(data, "conversation_id")
                // A running turn is tracked as conversation to revision, and the stream job and
                // callback are keyed by that revision. Removing all three stops further output.
                // Cancelling when nothing runs still succeeds.
                val revision = activeTurns.remove(conversationId)
                if (revision != null) {
                    streams.remove(revision)?.cancel()
                    callbacks.remove(revision)
                }
                conversations[conversationId]?.put("running", false)
                // Only the newest message still marked running is closed, and its partial content
                // is replaced.
                messages[conversationId]?.lastOrNull { it.optString("turn_status") == "running" }?.put("turn_status", "cancelled")?.put("content", "Reply cancelled.")
                touch("conversations")
                obj("ok" to true)
            }
            "chat/delete" -> {
                if (data.optString("confirmation") != "DELETE") throw ApiException("confirmation_required", "Confirm deletion with DELETE.")
                val conversationId = required(data, "conversation_id")
                // A conversation with a turn in progress cannot be deleted. It has to be cancelled
                // first.
                if (activeTurns.containsKey(conversationId)) {
                    throw ApiException("busy", "Wait until this reply finishes.")
                }
                conversations.remove(conversationId)
                messages.remove(conversationId)
                touch("conversations")
                obj("ok" to true)
            }

            "changes/list" -> {
                val conversationId = data.optString("conversation_id")
                val status = data.optString("status")
                obj(
                    "changesets" to array(
                        changesets.values.filter {
                            (conversationId.isBlank() || it.optString("conversation_id") == conversationId) &&
                                (status.isBlank() || it.optString("status") == status)
                        },
                    ),
                )
            }
            "changes/get" -> find(changesets, required(data, "id"))
            "changes/apply" -> changeAction(type, data)
            "changes/revert", "changes/discard" -> changeAction(type, data)

            "git/candidates" -> candidateList()
            "git/candidate" -> obj("candidate" to candidateAction("", required(data, "candidate_id")))
            "git/candidate_revert" -> obj("candidate" to candidateAction("revert", required(data, "candidate_id")))
            "git/candidate_apply" -> obj("candidate" to candidateAction("apply", required(data, "candidate_id")))

            "config/set_ai" -> {
                // The request must hold exactly one key, reasoning_effort. Its value may be null,
                // which clears the setting, or one of DEMO_EFFORTS. && binds tighter than ||, so
                // null passes without the list check.
                if (data.length() != 1 || !data.has("reasoning_effort") || !data.isNull("reasoning_effort") && data.optString("reasoning_effort") !in DEMO_EFFORTS) throw ApiException("invalid_input", "Only reasoning effort can be changed in the demo.")
                reasoningEffort = if (data.isNull("reasoning_effort")) null else data.getString("reasoning_effort")
                touch("settings")
                assistantConfig()
            }
            "config/get_ai" -> assistantConfig()
            "climate/status" -> climate()

            "host/secret_set" -> {
                // The value must be present but is not kept. Only the name is echoed back.
                required(data, "value")
                obj("name" to required(data, "name"), "set" to true)
            }
            "host/cameras" -> obj("cameras" to JSONArray())
            "host/jobs" -> obj("jobs" to array(jobs.values))
            "host/job" -> obj("job" to find(jobs, required(data, "job_id")), "events" to JSONArray(), "independent" to false)
            "host/job_action" -> jobAction(data)
            else -> throw ApiException("unavailable", "This operation requires a live Home Assistant server.")
        }
        // Hand out detached copies so callers cannot mutate the in-memory store.
        when (result) {
            is JSONObject -> copy(result)
            is JSONArray -> JSONArray(result.toString())
            else -> result
        }
    }
}
