/*
 * Implements Gateway entirely in memory: seeded garden records, a chat assistant with scripted
 * replies, scheduled and background reviews, configuration proposals, a host job, and device
 * entities whose services, history and statistics are computed locally. Most commands enter
 * through call, which takes one shared lock, picks a branch by command type, mutates JSONObject
 * rows kept in insertion-ordered maps and returns a serialised copy. Each mutation announces the
 * changed kinds on the changes flow through touch, while entity changes go out through the
 * entities state flow. Chat turns and entity subscriptions run as coroutines on a private scope,
 * draw handles from one counter and stay registered in streams until they finish, are cancelled or
 * close clears them.
 */
package com.calrenia.app.data

import android.content.Context
import android.graphics.Bitmap
import com.calrenia.app.core.net.EntityStore
import com.calrenia.app.core.net.HistoryCodec
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Built with a dispatcher used for callbacks into the app and a resource source for entity
 * definitions and camera frames; the init block seeds every store, so each instance starts from
 * the same sample records, with timestamps relative to the moment it is created.
 */
class DemoGateway(
    private val callbackDispatcher: CoroutineDispatcher,
    private val resources: DemoResources,
) : Gateway {
    /**
     * Review runs, chat turns and entity subscriptions all launch here; the SupervisorJob keeps
     * one failing child from cancelling its siblings, and close cancels the whole scope at once.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Starts already connected as an admin demo session; close replaces it with a default Session.
     */
    private val _session = MutableStateFlow(Session(
        phase = Phase.CONNECTED,
        serverUrl = DEMO_URL,
        version = "3.3.2",
        userName = "Demo gardener",
        userId = "demo",
        isDemo = true,
        hasConnected = true,
        isAdmin = true,
        diaryAvailable = true,
        haVersion = "2026.10.0",
    ))
    override val session: StateFlow<Session> = _session.asStateFlow()
    /**
     * Notices carry only the changed kinds and a timestamp; tryEmit never suspends, so a caller
     * holding the lock is never blocked, and once 64 notices wait on a slow collector further ones
     * are dropped.
     */
    private val _changes = MutableSharedFlow<JSONObject>(extraBufferCapacity = 64)
    override val changes: SharedFlow<JSONObject> = _changes.asSharedFlow()
    /**
     * Loaded once from the demo resources; only callService replaces the value, always with a
     * whole new map, so collectors see every change.
     */
    private val _entities = MutableStateFlow<Map<String, EntityState>>(loadEntities())
    override val entities: StateFlow<Map<String, EntityState>> = _entities.asStateFlow()
    /**
     * Guards the maps and review fields below; call, upload, callService and the coroutines all
     * take it, and none of them suspends while holding it.
     */
    private val lock = Any()
    /**
     * Shared source of chat-turn handles and subscription ids; incrementAndGet makes the first
     * handle 2, and one counter keeps the two kinds from colliding as keys of streams.
     */
    private val sequence = AtomicInteger(1)
    /**
     * Plants, plant groups, zones, grows and locations keyed by id; archiving sets archived_ts
     * instead of removing the row.
     */
    private val subjects = linkedMapOf<String, JSONObject>()
    /**
     * Diary entries keyed by id, including soft-deleted rows (deleted_ts) and superseded versions
     * that event/update keeps next to their replacements.
     */
    private val events = linkedMapOf<String, JSONObject>()
    /**
     * Knowledge notes; knowledge/delete only sets archived_ts, which the list and search commands
     * filter on.
     */
    private val notes = linkedMapOf<String, JSONObject>()
    /**
     * Keyed by the strain name instead of an id; strain/upsert merges into an existing row with
     * the same name.
     */
    private val strains = linkedMapOf<String, JSONObject>()
    /**
     * Assistant memories; scope and scope_key decide which subjects memory/recall returns them
     * for.
     */
    private val memories = linkedMapOf<String, JSONObject>()
    /**
     * Symptom labels linked to a photo through attachment_id; symptoms/add creates at most one
     * live record per attachment.
     */
    private val symptoms = linkedMapOf<String, JSONObject>()
    /**
     * Attachment metadata for every upload, including non-image files whose kind is file.
     */
    private val photos = linkedMapOf<String, JSONObject>()
    /**
     * Raw upload bytes by attachment id; upload keeps their total under 16 MiB and close discards
     * them.
     */
    private val media = linkedMapOf<String, ByteArray>()
    private val conversations = linkedMapOf<String, JSONObject>()
    /**
     * Message rows per conversation in send order; the assistant row of a running turn is filled
     * in place as the turn progresses.
     */
    private val messages = linkedMapOf<String, MutableList<JSONObject>>()
    /**
     * Proposed diary edits; their status goes from staged to applied and then reverted, or from
     * staged to discarded.
     */
    private val changesets = linkedMapOf<String, JSONObject>()
    /**
     * Entity access requests raised in chat; entity_access/resolve moves each from pending to
     * granted or denied exactly once.
     */
    private val requests = linkedMapOf<String, JSONObject>()
    private val schedules = linkedMapOf<String, JSONObject>()
    /**
     * Periods linking a subject to a target; a period whose end_ts is JSON null is the open,
     * current one, and moveSubject closes it before appending the next.
     */
    private val placements = mutableListOf<JSONObject>()
    private val jobs = linkedMapOf<String, JSONObject>()
    /**
     * Configuration proposals keyed by id; candidateAction drives status through proposed, trial,
     * kept and reverted.
     */
    private val candidates = linkedMapOf<String, JSONObject>()
    /**
     * Coroutine per chat-turn handle or subscription id; entries leave when a turn completes, on
     * chat/cancel, on unsubscribe or on close.
     */
    private val streams = mutableMapOf<Int, Job?>()
    /**
     * Conversation id to the handle of its running turn; an entry here blocks a second message and
     * chat/delete for that conversation.
     */
    private val activeTurns = mutableMapOf<String, Int>()
    /**
     * Event sink per chat-turn handle; removing an entry silences a turn without stopping it,
     * because emit skips handles without a callback.
     */
    private val callbacks = mutableMapOf<Int, (JSONObject) -> Unit>()
    /**
     * Entity ids granted with the forever decision; entity_access/get lists them and neither
     * commands nor close remove them.
     */
    private val permanentGrants = mutableSetOf<String>()
    /**
     * One of DEMO_EFFORTS or null; stream records auto as low in the turn's context package.
     */
    private var reasoningEffort: String? = "auto"
    private var reviewEnabled = false
    /**
     * Non-null while a review coroutine exists; cleared by the coroutine itself on completion and
     * by review/cancel.
     */
    private var reviewJob: Job? = null
    private var reviewLastResult: JSONObject? = null
    /**
     * Epoch seconds of the last completed review, 0 until one finishes.
     */
    private var reviewLastRun = 0L
    /**
     * Minutes between reviews as reported by reviewStatus; review/set accepts 5 to 10,080.
     */
    private var reviewInterval = 360
    private var reviewPrompt = "Review the garden's recent observations and climate. Suggest careful next steps."

    /**
     * Runs after all property initialisers above, so every map already exists; each timestamp is
     * an offset from now, such as 40 * 86400 seconds for forty days back.
     */
    init {
        // The zone all three plants are placed in; in_zone moves require a target of kind zone.
        subjects["zone-veg"] = obj("id" to "zone-veg", "kind" to "zone", "name" to "Garden room", "attrs" to obj("stage" to "Vegetative", "location" to "Indoor garden"), "created_ts" to now - 40 * 86400)
        subjects["s-aurora"] = obj("id" to "s-aurora", "kind" to "plant", "name" to "Aurora", "strain" to "Sweet basil", "attrs" to obj("stage" to "Vegetative", "sown" to "2026-08-30", "pot" to "7 L fabric pot", "medium" to "Organic soil", "day" to 35), "created_ts" to now - 35 * 86400)
        subjects["s-basil"] = obj("id" to "s-basil", "kind" to "plant", "name" to "Sol", "strain" to "Cherry tomato", "attrs" to obj("stage" to "Flowering", "pot" to "11 L fabric pot", "medium" to "Coco / perlite", "day" to 49), "created_ts" to now - 49 * 86400)
        subjects["s-mint"] = obj("id" to "s-mint", "kind" to "plant", "name" to "Juniper", "strain" to "Spearmint", "attrs" to obj("stage" to "Vegetative", "pot" to "3 L terracotta", "medium" to "Organic soil", "day" to 21), "created_ts" to now - 21 * 86400)
        // Each plant gets one open in_zone placement from 14 days ago, so subject/get and
        // memory/recall find zone-veg as its current target.
        listOf("s-aurora", "s-basil", "s-mint").forEach { subject ->
            placements += obj("id" to id(), "subject_id" to subject, "target_id" to "zone-veg", "relation" to "in_zone", "start_ts" to now - 14 * 86400, "end_ts" to JSONObject.NULL)
        }
        // The env reading matches the defaults createEvent gives new entries and the Garden room
        // values climate reports.
        events["e-water"] = obj("id" to "e-water", "type" to "care", "subtype" to "watering", "title" to "A fresh start this morning", "body" to "Watered Aurora with 400 ml. The top layer was dry; leaves look upright and healthy.", "ts" to now - 3600, "subject_ids" to JSONArray(listOf("s-aurora")), "attachments" to JSONArray(), "env" to obj("temperature" to 24.6, "humidity" to 62))
        events["e-growth"] = obj("id" to "e-growth", "type" to "observation", "title" to "New growth on Sol", "body" to "Two new flower clusters appeared. Stem is strong and the canopy is filling out evenly.", "ts" to now - 86400, "subject_ids" to JSONArray(listOf("s-basil")), "attachments" to JSONArray())
        events["e-mint"] = obj("id" to "e-mint", "type" to "training", "title" to "A little room to grow", "body" to "Pinched the tips on Juniper to encourage branching. Saved the fresh mint for tea.", "ts" to now - 2 * 86400, "subject_ids" to JSONArray(listOf("s-mint")), "attachments" to JSONArray())
        // Deleted a day ago, so event/deleted lists it inside its 30-day window and event/restore
        // can bring it back.
        events["e-deleted"] = obj("id" to "e-deleted", "type" to "note", "title" to "Earlier potting note", "body" to "Moved Aurora to her final pot. This example can be restored from Deleted.", "ts" to now - 7 * 86400, "deleted_ts" to now - 86400, "subject_ids" to JSONArray(listOf("s-aurora")), "attachments" to JSONArray())
        // Lifecycle records give each plant an explicit vegetative stage dated 28, 40 and 21 days
        // back.
        listOf(Triple("phase-aurora-veg", "s-aurora", 28), Triple("phase-sol-veg", "s-basil", 40), Triple("phase-juniper-veg", "s-mint", 21)).forEach { (eventId, subject, days) ->
            events[eventId] = obj("id" to eventId, "type" to "lifecycle", "subtype" to "vegetative", "status" to "confirmed", "title" to "Vegetation recorded for ${subjects.getValue(subject).optString("name")}", "body" to "An explicit stage record for this plant's growth history.", "ts" to now - days * 86400L, "subject_ids" to JSONArray(listOf(subject)), "attachments" to JSONArray())
        }
        events["phase-sol-bloom"] = obj("id" to "phase-sol-bloom", "type" to "lifecycle", "subtype" to "bloom", "status" to "confirmed", "title" to "Sol enters bloom", "body" to "Recorded transition to the reproductive stage.", "ts" to now - 2 * 86400L, "subject_ids" to JSONArray(listOf("s-basil")), "attachments" to JSONArray())
        // Metadata only: media holds no bytes for this id, so a media download for it fails with
        // not_found.
        photos["photo-aurora"] = obj("id" to "photo-aurora", "attachment_id" to "photo-aurora", "event_id" to "e-water", "kind" to "photo", "name" to "Aurora's fresh leaves.jpg", "mime" to "image/jpeg", "bytes" to 0, "bytes_" to 0, "has_original" to false, "subject_ids" to JSONArray(listOf("s-aurora")), "event_title" to "A fresh start this morning")
        // The event keeps its own copy, so later edits to the photos row do not reach the event's
        // attachments.
        events["e-water"]?.getJSONArray("attachments")?.put(copy(photos.getValue("photo-aurora")))
        notes["k-watering"] = obj("id" to "k-watering", "title" to "Read the pot, then water", "body" to "Lift the pot before watering. A lighter pot and a dry top layer are useful signals. Check the root zone too: a dry surface alone does not tell the full story. Record how much you add and watch the plant's response.", "tags" to JSONArray(listOf("watering", "basics")), "source_type" to "user", "created_ts" to now - 4 * 86400)
        notes["k-climate"] = obj("id" to "k-climate", "title" to "Understanding VPD", "body" to "Vapour pressure deficit describes the drying power of the air. Temperature and relative humidity work together; use a trend alongside leaf posture and growth rather than treating one reading as a diagnosis.", "tags" to JSONArray(listOf("climate", "reference")), "source_type" to "user", "created_ts" to now - 6 * 86400)
        // Keyed by the same text the subjects' strain field holds, which memory/recall compares
        // against strain-scoped memories.
        strains["Sweet basil"] = obj("name" to "Sweet basil", "kind" to "herb", "breeder" to "Garden collection", "notes" to "Aromatic, broad green leaves. Pinch growing tips for a fuller plant.")
        strains["Cherry tomato"] = obj("name" to "Cherry tomato", "kind" to "vegetable", "flower_days_min" to 45, "flower_days_max" to 65, "notes" to "Compact indoor variety. Keep moisture consistent during fruit development.")
        // Scoped to s-aurora, so recall for that subject returns it.
        memories["m-aurora"] = obj("id" to "m-aurora", "scope" to "subject", "scope_key" to "s-aurora", "kind" to "preference", "body" to "Aurora prefers smaller, regular waterings. Last repotted into organic soil.", "created_ts" to now - 5 * 86400)
        // Has no attachment_id, so symptoms/add never deduplicates a photo against it.
        symptoms["sy-demo"] = obj("id" to "sy-demo", "category" to "nutrient_deficiency", "category_name" to "Nutrient deficiency", "label" to "nitrogen", "label_name" to "Nitrogen", "notes" to "Illustrative record: compare age, watering and nutrition before deciding on a cause.", "verified" to true, "source" to "user", "created_ts" to now - 86400)
        // message_count and the preview mirror the two rows seeded below.
        conversations["c-demo"] = obj("id" to "c-demo", "title" to "A morning in the garden", "started_ts" to now - 7200, "last_message_ts" to now - 7100, "last_message_preview" to "The garden looks settled. Keep an eye on Aurora's pot weight.", "last_message_role" to "assistant", "message_count" to 2, "origin" to "user", "running" to false)
        messages["c-demo"] = mutableListOf(
            obj("id" to "msg-user", "role" to "user", "content" to "How is the garden doing?", "ts" to now - 7200),
            obj("id" to "msg-assistant", "role" to "assistant", "content" to "The garden looks settled. Aurora has fresh growth and the climate is close to its target. Keep an eye on pot weight before the next watering.\n\nThis is a sample conversation in the offline demo.", "ts" to now - 7100, "turn_status" to "complete", "context_package" to obj("effort" to "low")),
        )
        // Staged, so changes/apply can create e-proposed as a new entry and changes/revert can
        // then soft-delete it.
        changesets["change-demo"] = obj(
            "id" to "change-demo",
            "summary" to "Record today's garden check",
            "status" to "staged",
            "auto" to false,
            "conversation_id" to "c-demo",
            "message_id" to "msg-assistant",
            "created_ts" to now - 7000,
            "changes" to JSONArray().put(obj("seq" to 1, "target" to "entry", "action" to "create", "target_id" to "e-proposed", "label" to "Morning garden observation", "before" to JSONObject.NULL, "after" to obj("id" to "e-proposed", "type" to "observation", "title" to "Morning garden check", "body" to "Garden checked; fresh growth and stable climate.", "subject_ids" to JSONArray(listOf("s-aurora")), "ts" to now))),
        )
        // Pending, so it can be resolved once; a forever decision adds its entity to
        // permanentGrants.
        requests["request-demo"] = obj(
            "id" to "request-demo",
            "conversation_id" to "c-demo",
            "message_id" to "msg-assistant",
            "entity_ids" to JSONArray(listOf("sensor.garden_soil_moisture")),
            "reason" to "Compare the moisture trend with your watering notes.",
            "status" to "pending",
            "created_ts" to now - 7000,
        )
        // next_run_local here is overwritten by setScheduleWhen on the next line, which also fills
        // next_run_ts and the other fields derived from when.
        schedules["schedule-demo"] = obj("id" to "schedule-demo", "title" to "Evening garden check", "instruction" to "Summarize the day's observations and mention anything that needs attention.", "when" to obj("daily_at" to "19:00"), "kind" to "daily", "daily_time" to "19:00", "enabled" to true, "notify" to true, "next_run_local" to localTime(now + 8 * 3600), "created_ts" to now - 86400)
        setScheduleWhen(schedules.getValue("schedule-demo"), obj("daily_at" to "19:00"))
        // A two-step job: jobAction addresses steps index 0 and 1 directly, so its transitions
        // rely on this shape.
        jobs["job-demo"] = obj(
            "id" to "job-demo",
            "title" to "Set up garden moisture sensor",
            "summary" to "Pair the new soil moisture sensor with Home Assistant. No lighting or climate services are changed.",
            "status" to "proposed",
            "current_step" to JSONObject.NULL,
            "total_steps" to 2,
            "steps" to JSONArray().put(obj("index" to 1, "kind" to "discovery", "title" to "Discover the sensor", "status" to "pending", "physical" to false)).put(obj("index" to 2, "kind" to "wait_user", "title" to "Confirm the pairing button was pressed", "status" to "pending", "physical" to true)),
            "needs_secrets" to JSONArray(),
            "waiting" to JSONObject.NULL,
            "undo" to JSONObject.NULL,
            "trust_destinations" to false,
            "review_url" to "/app/local_riti_sync",
        )
        // Creation ages are seconds before now, e.g. 1800 is half an hour; the seventh argument of
        // the kept candidate dates its decision.
        seedCandidate("assistant-vpd-band", "Widen the bloom VPD band to 1.2–1.5 kPa", "proposed", "", "config_sections/climate.yaml", 1800)
        seedCandidate("assistant-night-dim", "Dim the lights by 10 % in the last bloom week", "proposed", "", "config_sections/lights.yaml", 900)
        seedCandidate("assistant-light-window", "Shift the veg light window by 30 minutes", "stale", "Based on an outdated state", "config_sections/lights.yaml", 7200)
        seedCandidate("assistant-fan-curve", "Slow the exhaust fan curve at night", "kept", "", "config_sections/fans.yaml", 172800, 169200)
    }

    /**
     * Whole epoch seconds read fresh on each access; having no backing field is what lets the init
     * block use it although it is declared later.
     */
    private val now: Long
        get() = System.currentTimeMillis() / 1000

    /**
     * A Kotlin null becomes JSONObject.NULL so the key is kept, since JSONObject.put with a plain
     * null removes the mapping.
     */
    private fun obj(vararg values: Pair<String, Any?>): JSONObject = JSONObject().apply {
        values.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) }
    }

    /**
     * Deep copy by a serialise-and-parse round trip, so nested objects and arrays are detached
     * too.
     */
    private fun copy(value: JSONObject): JSONObject = JSONObject(value.toString())

    /**
     * Random UUID text, used as the id of every created row.
     */
    private fun id(): String = UUID.randomUUID().toString()

    /**
     * Each element is deep-copied, so the array never shares objects with the store.
     */
    private fun array(values: Iterable<JSONObject>): JSONArray = JSONArray().also { out -> values.forEach { out.put(copy(it)) } }

    /**
     * Called after mutations with the kinds that changed; the notice also carries the current
     * epoch second.
     */
    private fun touch(vararg kinds: String) {
        _changes.tryEmit(obj("type" to "changed", "kinds" to JSONArray(kinds), "ts" to now))
    }

    /**
     * A missing id surfaces as not_found rather than null.
     */
    private fun find(map: Map<String, JSONObject>, id: String): JSONObject = map[id]
        ?: throw ApiException("not_found", "This item could not be found.")

    /**
     * Reads the key as text and trims it; a missing key or whitespace-only value fails with
     * invalid_input.
     */
    private fun required(data: JSONObject, key: String): String {
        val value = data.optString(key).trim().ifBlank { null }
        if (value == null) throw ApiException("invalid_input", "$key must not be empty.")
        // The trimmed form is what callers store, so "  Basil " is saved as "Basil".
        return value
    }

    /**
     * Copies every key of data onto target except the excluded ones and returns target itself,
     * mutated; creates build their defaults first, so data overrides any default but never the id.
     */
    private fun update(target: JSONObject, data: JSONObject, exclude: Set<String> = setOf("id")): JSONObject = target.apply {
        data.keys().forEach { key ->
            if (key !in exclude) put(key, data.get(key))
        }
    }

    /**
     * Offset and limit paging: limit defaults to 50, or to max when that is smaller, and must lie
     * within 1..max. With max 20, omitting limit gives 20 items and limit 21 is rejected.
     */
    private fun page(items: List<JSONObject>, data: JSONObject, max: Int = 500): JSONArray {
        val limit = data.optInt("limit", minOf(50, max))
        val offset = data.optInt("offset", 0)
        if (limit !in 1..max || offset < 0) throw ApiException("invalid_input", "Invalid page size or offset.")
        // An offset past the end yields an empty array rather than an error.
        return array(items.drop(offset).take(limit))
    }

    /**
     * A blank subject filter matches every row; otherwise the row matches through its own
     * subject_id or any element of subject_ids.
     */
    private fun subjectMatches(item: JSONObject, subject: String): Boolean {
        if (subject.isBlank() || item.optString("subject_id") == subject) return true
        val subjects = item.optJSONArray("subject_ids") ?: return false
        return (0 until subjects.length()).any { subjects.optString(it) == subject }
    }

    // Deleted entries are only listed for 30 days; live entries hide the ones they supersede.
    private fun listEntries(data: JSONObject, deleted: Boolean = false): List<JSONObject> = events.values
        .filter { it.optLong("deleted_ts") > 0 == deleted }
        .filter { !deleted || it.optLong("deleted_ts") >= now - 30L * 86400 }
        .filter { deleted || events.values.none { other -> other.optString("supersedes") == it.optString("id") && other.optLong("deleted_ts") == 0L } }
        .filter { subjectMatches(it, data.optString("subject_id")) }
        .filter { deleted || data.optBoolean("include_provisional") || it.optString("status") != "proposed" || it.optString("subtype") !in setOf("chat_upload", "extracted", "file_import") }
        .filter { data.optString("type").isBlank() || it.optString("type") == data.optString("type") }
        .filter { !data.has("start_ts") || it.optLong("end_ts", it.optLong("ts")) >= data.optLong("start_ts") }
        .filter { !data.has("end_ts") || it.optLong("ts") <= data.optLong("end_ts") }
        .sortedWith(compareByDescending<JSONObject> { it.optLong("ts") }.thenByDescending { it.optLong("created_ts") })

    /**
     * Seeds one configuration proposal; createdAgo and decidedAgo are seconds before now.
     */
    private fun seedCandidate(
        id: String,
        message: String,
        status: String,
        reason: String,
        path: String,
        createdAgo: Long,
        decidedAgo: Long? = null,
    ) {
        // The sha is 40 hex characters: the id's hash as eight zero-padded hex digits, repeated
        // five times.
        candidates[id] = obj(
            "id" to id,
            "name" to id,
            "message" to message,
            "status" to status,
            "reason" to reason,
            "sha" to id.hashCode().toUInt().toString(16).padStart(8, '0').repeat(5),
            "files" to JSONArray().put(obj("action" to "modify", "path" to path)),
            "created_at" to Instant.ofEpochSecond(now - createdAgo).toString(),
            "reads" to 0,
        )
        // Only decided candidates get decided_at; compactCandidate copies it only when present.
        if (decidedAgo != null) candidates.getValue(id).put("decided_at", Instant.ofEpochSecond(now - decidedAgo).toString())
    }

    /**
     * Every command runs under the lock with no suspension inside, so commands and the background
     * coroutines never interleave mid-change.
     */
    override suspend fun call(name: String, data: JSONObject): Any = synchronized(lock) {
        // Whatever CommandPolicy.type yields for the name, with a grow_diary/ prefix removed when
        // present, so both forms reach the same branch.
        val type = CommandPolicy.type(name).removePrefix("grow_diary/")
        // Branches may return live stored rows; the copy after the when serialises the whole
        // result, so even rows nested in a wrapper, such as host/job's, are detached.
        val result: Any = when (type) {
            "config/get_host" -> obj("operator" to obj("reachable" to true, "enabled" to true, "version" to "3.3.2"), "enabled" to true, "independent" to false, "review_url" to "/app/local_riti_sync")
            "manifest/get" -> obj("version" to "3.3.2")
            "auth/current_user" -> obj("id" to "demo", "name" to "Demo gardener", "is_admin" to true)
            "auth/sign_path" -> obj("path" to data.optString("path"))

            "storage/usage" -> obj("total_bytes" to 524_288, "items" to obj("subjects" to subjects.size, "events" to events.size, "photos" to photos.size), "disk" to obj("free_bytes" to 68_719_476_736L), "measured_ts" to now)

            "entity_access/get" -> obj("entities" to JSONArray(permanentGrants.toList()))
            "entity_access/resolve" -> {
                // The decision is trimmed and must be one of the three listed values.
                val decision = required(data, "decision")
                if (decision !in setOf("deny", "once", "forever")) throw ApiException("invalid_input", "Choose deny, once, or forever.")
                val request = find(requests, required(data, "id"))
                // A request resolves once; a second resolve fails with invalid_state.
                if (request.optString("status") != "pending") throw ApiException("invalid_state", "This request is already resolved.")
                request.put("status", if (decision == "deny") "denied" else "granted").put("decision", decision)
                // Only forever grants persist beyond the request; once and deny are recorded on
                // the request alone.
                if (decision == "forever") (request.optJSONArray("entity_ids") ?: JSONArray()).let { ids ->
                    for (index in 0 until ids.length()) permanentGrants += ids.optString(index)
                }
                // The notice is sent under the conversations kind.
                touch("conversations")
                request
            }
            "entity_access/requests" -> obj("requests" to array(requests.values.filter { data.optString("conversation_id").isBlank() || it.optString("conversation_id") == data.optString("conversation_id") }))

            "config/get_git" -> obj("review_url" to "/app/local_riti_sync", "operator" to obj("reachable" to true, "enabled" to true, "version" to "3.3.2"))
            "review/status" -> reviewStatus()
            "review/run" -> startReview()
            "review/cancel" -> {
                // Read before cancelling, so the reply reports whether anything was actually
                // running.
                val wasRunning = reviewJob?.isActive == true
                reviewJob?.cancel()
                // Cleared at once, so reviewStatus reports not running and startReview can launch
                // a new run immediately.
                reviewJob = null
                touch("settings")
                obj("cancelled" to wasRunning, "message" to if (wasRunning) "Review cancelled" else "No review is running")
            }
            "review/set" -> {
                // Range-checked only when the key is present; a non-numeric value reads as 0 and
                // is rejected.
                val interval = if (data.has("interval_minutes")) data.optInt("interval_minutes") else null
                if (interval != null && interval !in 5..10080) throw ApiException("invalid_input", "Review interval must be between 5 and 10,080 minutes.")
                if (data.optString("prompt").length > 12_000) throw ApiException("invalid_input", "Keep the review prompt under 12,000 characters.")
                // Missing keys keep their current values.
                reviewEnabled = data.optBoolean("enabled", reviewEnabled)
                reviewInterval = data.optInt("interval_minutes", reviewInterval)
                // Uses has rather than a blank check, so an empty prompt can be stored.
                if (data.has("prompt")) reviewPrompt = data.optString("prompt")
                touch("settings")
                reviewStatus()
            }

            "search" -> {
                // The query is trimmed and matched as a case-insensitive substring in entries and
                // chat messages.
                val term = required(data, "query")
                // Here type chooses events, messages or both, which is why it is removed from the
                // copy below before listEntries reads it as an entry-type filter.
                val selected = data.optString("type", "both")
                val limit = data.optInt("limit", 50)
                val offset = data.optInt("offset", 0)
                // Paging bounds differ from page: limit may reach 200.
                if (limit !in 1..200 || offset < 0) throw ApiException("invalid_input", "Invalid page size or offset.")
                // Entries come through listEntries, so deleted rows, superseded versions and
                // hidden provisional entries are excluded; rows whose status is superseded or
                // rejected are dropped as well.
                val eventHits = if (selected in setOf("events", "both")) listEntries(copy(data).also { it.remove("type") })
                    .filter { it.optString("status") !in setOf("superseded", "rejected") && (it.optString("title").contains(term, true) || it.optString("body").contains(term, true)) }
                    .drop(offset).take(limit).map { copy(it).put("type", "event") } else emptyList()
                // ts is compared as a number, newest first.
                val messageHits = if (selected in setOf("messages", "both")) messages.flatMap { (conversationId, rows) ->
                    rows.filter {
                        // Only conversations that still exist count, and the subject filter
                        // compares the conversation's scope_subject_id rather than anything in the
                        // message.
                        it.optString("content").contains(term, true) &&
                            (data.optString("subject_id").isBlank() || conversations[conversationId]?.optString("scope_subject_id") == data.optString("subject_id")) &&
                            conversations.containsKey(conversationId)
                    }.map { copy(it).put("type", "message").put("conversation_id", conversationId) }
                }.sortedByDescending { it.optLong("ts") }.drop(offset).take(limit) else emptyList()
                // Offset and limit apply to each kind separately, then the joined list, events
                // first, is cut to limit: with limit 10 and 7 event hits, at most 3 message hits
                // follow.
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
                // Editing creates a new version: the old row stays, marked superseded, and the
                // reply is the replacement.
                val old = find(events, required(data, "id"))
                // Deleted entries must be restored before they can be edited.
                if (old.optLong("deleted_ts") > 0L) throw ApiException("not_found", "This entry was deleted. Restore it before editing.")
                // Only the newest version is editable: a row marked superseded fails with conflict
                // even after its replacement is deleted.
                if (old.optString("status") == "superseded" || events.values.any { it.optString("supersedes") == old.optString("id") && it.optLong("deleted_ts") == 0L }) throw ApiException("conflict", "This entry has a newer version. Refresh before editing.")
                // The replacement copies the old row, merges data, then gets a fresh id, a
                // supersedes link, confirmed status and an empty attachment list, so attachments
                // stay with the old version.
                val replacement = update(copy(old), data).put("id", id()).put("supersedes", old.getString("id")).put("status", "confirmed").put("attachments", JSONArray())
                // listEntries hides the old row for as long as its replacement is live.
                old.put("status", "superseded")
                events[replacement.getString("id")] = replacement
                touch("events")
                replacement
            }
            "event/delete", "event/restore" -> find(events, required(data, "id")).also { it.put("deleted_ts", if (type.endsWith("delete")) now else JSONObject.NULL); touch("events") }

            "knowledge/list", "knowledge/search" -> page(notes.values.filter {
                // Query and tag are substrings of the serialised row and tags array, so a tag
                // filter of water also matches watering. Search pages at most 20, list at most 50.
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
                // Kind must be one of the five kinds that moveSubject can move or target.
                val kind = required(data, "kind"); if (kind !in setOf("plant", "plant_group", "zone", "grow", "location")) throw ApiException("invalid_input", "Choose a plant, plant group, zone, grow, or location.")
                // Starts with an empty attrs object; name is required and stored trimmed.
                update(obj("id" to id(), "created_ts" to now, "attrs" to JSONObject()), data).put("name", required(data, "name")).also { subjects[it.getString("id")] = it; touch("subjects") }
            }

            "strain/list" -> page(strains.values.filter { data.optString("kind").isBlank() || it.optString("kind") == data.optString("kind") }, data)
            "strain/get" -> find(strains, required(data, "name"))
            "strain/upsert" -> {
                // The trimmed name keys the map; a new name creates a row, an existing one is
                // merged.
                val strainName = required(data, "name")
                update(strains[strainName] ?: obj("name" to strainName), data).also { strains[strainName] = it; touch("strains") }
            }

            "memory/search", "memory/recall" -> {
                // An unknown subject id gives null here, so strain-scoped memories never match it.
                val subject = subjects[data.optString("subject_id")]
                // Targets of the subject's open placements, of any relation, act as scopes: a
                // plant placed in zone-veg recalls memories scoped to zone-veg.
                val scopes = placements.filter { it.optString("subject_id") == data.optString("subject_id") && it.isNull("end_ts") }.map { it.optString("target_id") }
                // Search matches text; recall matches global, placement/subject and strain scopes.
                array(memories.values.filter {
                    // Archived memories never match; for search, the query is a substring of the
                    // whole serialised row, so an empty query matches every live memory. Recall
                    // returns at most 200, limit being clamped to 1..200.
                    it.optLong("archived_ts") == 0L && if (type.endsWith("search")) it.toString().contains(data.optString("query"), true)
                    else it.optString("scope") == "global" || it.optString("scope_key") in scopes + data.optString("subject_id") || it.optString("scope") == "strain" && subject?.optString("strain") == it.optString("scope_key")
                }.take(data.optInt("limit", 200).coerceIn(1, 200)))
            }
            "memory/create" -> update(obj("id" to id(), "created_ts" to now), data).put("body", required(data, "body")).also { memories[it.getString("id")] = it; touch("memories") }
            "memory/archive" -> find(memories, required(data, "id")).put("archived_ts", now).also { touch("memories") }

            "photo/list" -> array(photos.values.filter { it.optString("kind") == "photo" && subjectMatches(it, data.optString("subject_id")) && events[it.optString("event_id")]?.optLong("deleted_ts") == 0L }.take(200))
            "symptoms/list" -> {
                // Filtering happens before paging so total counts every match, not just the
                // returned page.
                val filtered = symptoms.values.filter { row ->
                    row.optLong("deleted_ts") == 0L &&
                        (data.optString("query").isBlank() || row.toString().contains(data.optString("query"), true)) &&
                        listOf("category", "label", "source").all { key -> data.optString(key).isBlank() || row.optString(key) == data.optString(key) } &&
                        (!data.has("verified") || row.optBoolean("verified") == data.optBoolean("verified")) &&
                        subjectMatches(row, data.optString("subject_id"))
                }
                // The default limit of 60 is written into a copy so page applies it, with 200 as
                // the ceiling.
                obj("images" to page(filtered, copy(data).put("limit", data.optInt("limit", 60)), 200), "total" to filtered.size, "limit" to data.optInt("limit", 60), "offset" to data.optInt("offset", 0))
            }
            "symptoms/get" -> find(symptoms, required(data, "id"))
            "symptoms/add" -> {
                // The attachment must exist in photos and be an image; uploads of other MIME types
                // have kind file and are refused.
                val attachment = find(photos, required(data, "attachment_id"))
                if (attachment.optString("kind") != "photo") throw ApiException("invalid_input", "Choose a diary photo.")
                // label must be non-blank; only the category is checked against the taxonomy.
                val category = required(data, "category"); required(data, "label")
                val categories = taxonomy().getJSONArray("categories")
                if ((0 until categories.length()).none { categories.getJSONObject(it).optString("id") == category }) throw ApiException("invalid_input", "Choose a symptom category.")
                // A live record for the same attachment wins: the reply is a copy of it flagged
                // deduplicated, and nothing is stored.
                val existing = symptoms.values.firstOrNull { it.optString("attachment_id") == attachment.optString("id") && it.optLong("deleted_ts") == 0L }
                if (existing != null) copy(existing).put("deduplicated", true)
                else update(obj("id" to id(), "verified" to true, "source" to "user", "created_ts" to now, "deduplicated" to false, "subject_ids" to attachment.optJSONArray("subject_ids")), data).also { symptoms[it.getString("id")] = it; touch("symptoms") }
            }
            "symptoms/update", "symptoms/delete", "symptoms/restore" -> find(symptoms, required(data, "id")).also { row ->
                if (type.endsWith("update")) { update(row, data); row.remove("label_name"); row.remove("category_name") } else row.put("deleted_ts", if (type.endsWith("delete")) now else JSONObject.NULL)
                // Shared by update, delete and restore; an update merges data and drops the
                // label_name and category_name display fields, while delete and restore toggle
                // deleted_ts.
                touch("symptoms")
            }
            "symptoms/taxonomy" -> taxonomy()
            "symptoms/export" -> obj("name" to "symptom-library-demo${if (data.optBoolean("verified_only")) "-verified" else ""}.zip", "url" to "/api/grow_diary/symptoms/export/symptom-library-demo${if (data.optBoolean("verified_only")) "-verified" else ""}.zip")

            "chronicle/coverage" -> obj("entities" to JSONArray().put(obj("entity_id" to "sensor.demo_temperature", "first_ts" to now - 30 * 86_400, "last_ts" to now, "samples" to 8_640)))
            "chronicle/series" -> series(data)
            "chronicle/entities" -> JSONArray().put(obj("entity_id" to "sensor.demo_temperature", "name" to "Garden temperature", "unit" to "°C")).put(obj("entity_id" to "sensor.demo_humidity", "name" to "Garden humidity", "unit" to "%")).put(obj("entity_id" to "sensor.demo_vpd", "name" to "Garden VPD", "unit" to "kPa"))
            "history/history_during_period" -> {
                // Entity ids come from a JSON array; without one the result is empty.
                val entityIds = data.optJSONArray("entity_ids")
                val ids = if (entityIds != null) (0 until entityIds.length()).map { entityIds.optString(it) } else emptyList()
                // Bounds go through EntityStore.timestamp; when it yields null the range defaults
                // to the last 24 hours.
                val start = EntityStore.timestamp(data.opt("start_time")) ?: (now - 86_400).toDouble()
                val end = EntityStore.timestamp(data.opt("end_time")) ?: now.toDouble()
                // One snapshot of states serves every requested id.
                val states = _entities.value
                // Unknown ids still get a key, with an empty point list from syntheticHistory.
                HistoryCodec.encode(ids.associateWith { entityId -> syntheticHistory(states[entityId], start, end) })
            }

            "schedule/list" -> array(schedules.values.filter { it.optLong("deleted_ts") == 0L && (data.optBoolean("include_disabled") || it.optBoolean("enabled")) })
            "schedule/create" -> createSchedule(data)
            "schedule/update" -> activeSchedule(required(data, "id")).also { old -> data.optJSONObject("when")?.let { validateWhen(it) }; if (data.has("title")) required(data, "title"); if (data.has("instruction")) required(data, "instruction"); update(old, data); data.optJSONObject("when")?.let { setScheduleWhen(old, it) }; touch("schedules") }
            "schedule/delete" -> activeSchedule(required(data, "id")).put("deleted_ts", now).put("enabled", false).also { touch("schedules") }
            "schedule/run_now" -> runSchedule(data)

            "chat/conversations" -> page(conversations.values.filter { (data.optBoolean("include_archived") || it.optLong("archived_ts") == 0L) && (data.optString("subject_id").isBlank() || it.optString("scope_subject_id") == data.optString("subject_id")) }.sortedByDescending { it.optLong("last_message_ts", it.optLong("started_ts")) }, data)
            "chat/messages" -> {
                // find only checks that the conversation exists; limit keeps the newest 1 to 500
                // messages.
                val conversationId = required(data, "conversation_id"); find(conversations, conversationId); obj("messages" to array((messages[conversationId].orEmpty()).takeLast(data.optInt("limit", 500).coerceIn(1, 500))), "proposals" to JSONArray(), "changesets" to array(changesets.values.filter { it.optString("conversation_id") == conversationId }))
            }
            "chat/archive" -> find(conversations, required(data, "conversation_id")).put("archived_ts", if (data.optBoolean("archived")) now else JSONObject.NULL).also { touch("conversations") }
            "chat/cancel" -> {
                // Cancelling the job and removing its callback means no further events reach the
                // client for this turn.
                val conversationId = required(data, "conversation_id")
                // A conversation without a running turn is not an error; the updates below still
                // run.
                val revision = activeTurns.remove(conversationId)
                if (revision != null) {
                    streams.remove(revision)?.cancel()
                    callbacks.remove(revision)
                }
                conversations[conversationId]?.put("running", false)
                // The last running assistant row is rewritten in place, so a later chat/messages
                // shows it cancelled.
                messages[conversationId]?.lastOrNull { it.optString("turn_status") == "running" }?.put("turn_status", "cancelled")?.put("content", "Reply cancelled.")
                touch("conversations")
                obj("ok" to true)
            }
            "chat/delete" -> {
                // The literal text DELETE is required before anything else is checked.
                if (data.optString("confirmation") != "DELETE") throw ApiException("confirmation_required", "Confirm deletion with DELETE.")
                val conversationId = required(data, "conversation_id")
                // A conversation with a running turn cannot be deleted until the turn completes or
                // is cancelled.
                if (activeTurns.containsKey(conversationId)) {
                    throw ApiException("busy", "Wait until this reply finishes.")
                }
                // Change sets and access requests tied to the conversation stay in their maps.
                conversations.remove(conversationId)
                messages.remove(conversationId)
                touch("conversations")
                obj("ok" to true)
            }

            "changes/list" -> {
                // Blank filters match every change set.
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
                // Exactly one key, reasoning_effort, is accepted, set to null or one of
                // DEMO_EFFORTS; any other key, even alongside it, fails.
                if (data.length() != 1 || !data.has("reasoning_effort") || !data.isNull("reasoning_effort") && data.optString("reasoning_effort") !in DEMO_EFFORTS) throw ApiException("invalid_input", "Only reasoning effort can be changed in the demo.")
                // null means chat turns carry no effort and send no effort event.
                reasoningEffort = if (data.isNull("reasoning_effort")) null else data.getString("reasoning_effort")
                touch("settings")
                assistantConfig()
            }
            "config/get_ai" -> assistantConfig()
            "climate/status" -> climate()

            "host/secret_set" -> {
                // The value must be non-blank but is not stored; the reply carries only the
                // trimmed name.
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

    /**
     * Reports the demo model, listing DEMO_EFFORTS without auto as the model's efforts.
     */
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
        // The relation decides the required target kind: in_zone needs a zone, member_of a plant
        // group, in_grow a grow and located_in a location.
        val subjectId = required(data, "subject_id")
        val targetId = required(data, "target_id")
        val relation = required(data, "relation")
        val attached = mapOf("in_zone" to "zone", "member_of" to "plant_group", "in_grow" to "grow", "located_in" to "location")
        val targetKind = attached[relation] ?: throw ApiException("invalid_input", "Unsupported relationship.")
        val rawTs = data.opt("ts")
        // ts must be a JSON integer (text or a fractional number is rejected) between 0 and the
        // current second, so moves cannot be dated in the future.
        if (!(rawTs is Int || rawTs is Long) || data.optLong("ts") !in 0L..now) throw ApiException("invalid_input", "Choose a valid present or past time.")
        val ts = data.getLong("ts")
        val subject = find(subjects, subjectId)
        val target = find(subjects, targetId)
        // Both subject and target must be unarchived.
        if (subject.optLong("archived_ts") > 0L || target.optLong("archived_ts") > 0L) throw ApiException("invalid_input", "Choose existing active subjects.")
        // A subject cannot target itself.
        if (subjectId == targetId || target.optString("kind") != targetKind) throw ApiException("invalid_input", "Choose a different target of the correct kind.")

        // Only this subject's periods under the same relation count, so a plant's in_zone history
        // is independent of its member_of history.
        val periods = placements.filter { it.optString("subject_id") == subjectId && it.optString("relation") == relation }
        // History is append-only: any period starting or ending after ts rejects the move. An open
        // period reads end_ts as 0, so only its start counts; one starting at a later second than
        // ts blocks the move.
        if (periods.any { it.optLong("start_ts") > ts || it.optLong("end_ts") > ts }) {
            throw ApiException("invalid_input", "This move would contradict later recorded history.")
        }
        // The open period, if any, is the one to close.
        val current = periods.lastOrNull { it.isNull("end_ts") }
        // Moving to the current target changes nothing and reports the existing placement with
        // unchanged true.
        if (current != null && current.optString("target_id") == targetId) return obj("subject_id" to subjectId, "placement_id" to current.optString("id"), "event_id" to current.optString("source_event_id"), "unchanged" to true, "moved_member_ids" to JSONArray())
        if (relation == "member_of") {
            // Walk the target's open memberships to reject cycles.
            val seen = mutableSetOf<String>()
            // Breadth-first from the target: if group A is a member of B, making B a member of A
            // starts at A, follows A's link to B and rejects; seen keeps shared ancestors from
            // being walked twice.
            val pending = ArrayDeque(listOf(targetId))
            while (pending.isNotEmpty()) {
                val itemId = pending.removeFirst()
                if (itemId == subjectId) throw ApiException("invalid_input", "Membership cannot create a cycle.")
                if (!seen.add(itemId)) continue
                placements.filter { it.optString("subject_id") == itemId && it.optString("relation") == "member_of" && it.isNull("end_ts") }.forEach { pending.add(it.optString("target_id")) }
            }
        }
        // A plant group moved into a zone carries its members: open member_of links into this
        // group whose subject is an unarchived plant.
        val children = if (subject.optString("kind") == "plant_group" && relation == "in_zone") placements.filter { it.optString("target_id") == subjectId && it.optString("relation") == "member_of" && it.isNull("end_ts") }
            .map { it.optString("subject_id") }.filter { subjects[it]?.optString("kind") == "plant" && subjects[it]?.optLong("archived_ts") == 0L } else emptyList()
        // Members are checked before any of them moves, so a member's later placement is rejected
        // before earlier members have already been moved.
        if (children.any { id -> placements.any { it.optString("subject_id") == id && it.optString("relation") == "in_zone" && (it.optLong("start_ts") > ts || it.optLong("end_ts") > ts) } }) {
            throw ApiException("invalid_input", "A group member has a later placement. Choose a later time.")
        }
        // Each member moves through this same function with the group's target, relation and ts,
        // getting its own event and placement before the group's.
        val movedMembers = children.map { moveSubject(obj("subject_id" to it, "target_id" to targetId, "relation" to relation, "ts" to ts)) }
        // The group's move event lists the subject, the target and every carried member.
        val event = createEvent(
            obj(
                "type" to "move",
                "subtype" to relation,
                "title" to "${subject.optString("name")} \u2192 ${target.optString("name")}",
                "ts" to ts,
                "subject_ids" to JSONArray(listOf(subjectId, targetId) + children),
            )
        )
        // The old period ends exactly where the new one starts, leaving no gap.
        current?.put("end_ts", ts)
        // source_event_id links the period to its move event, which an unchanged move later
        // reports back.
        val placement = obj("id" to id(), "subject_id" to subjectId, "target_id" to targetId, "relation" to relation, "start_ts" to ts, "end_ts" to JSONObject.NULL, "source_event_id" to event.getString("id"))
        placements.add(placement)
        touch("placements", "subjects", "events")
        return obj("subject_id" to subjectId, "placement_id" to placement.getString("id"), "event_id" to event.getString("id"), "unchanged" to false, "moved_member_ids" to JSONArray(children), "member_moves" to array(movedMembers))
    }

    /**
     * A soft-deleted schedule behaves as missing.
     */
    private fun activeSchedule(id: String): JSONObject {
        val schedule = find(schedules, id)
        if (schedule.optLong("deleted_ts") > 0L) throw ApiException("not_found", "Schedule not found.")
        return schedule
    }

    /**
     * Derives kind and the next run from a when object: daily_at gives daily, every_minutes gives
     * interval, and in_minutes or run_at_local give once.
     */
    private fun setScheduleWhen(row: JSONObject, whenData: JSONObject) {
        validateWhen(whenData)
        // All times are computed in the system zone.
        val zone = ZonedDateTime.ofInstant(Instant.ofEpochSecond(now), ZoneId.systemDefault())
        val kind = when {
            whenData.has("daily_at") -> "daily"
            whenData.has("every_minutes") -> "interval"
            else -> "once"
        }
        // For in_minutes and every_minutes the first run is that many minutes from now:
        // every_minutes 30 gives now plus 1800 seconds.
        val next = when {
            whenData.has("daily_at") -> {
                // Today at the given time, or tomorrow when that moment is not strictly later: at
                // 20:15 a daily_at of 19:00 resolves to 19:00 tomorrow, while at 18:00 it stays
                // today.
                val value = zone.toLocalDate().atTime(LocalTime.parse(whenData.getString("daily_at"))).atZone(zone.zone)
                if (value.isAfter(zone)) value else value.plusDays(1)
            }
            // A local date-time without a zone, read in the system zone.
            whenData.has("run_at_local") -> LocalDateTime.parse(whenData.getString("run_at_local")).atZone(zone.zone)
            else -> Instant.ofEpochSecond(now + whenData.optLong("in_minutes", whenData.optLong("every_minutes", 60)) * 60).atZone(ZoneId.systemDefault())
        }
        // Fields of the other kinds are reset to JSON null, so switching a schedule from daily to
        // interval clears daily_time.
        row.put("kind", kind).put("interval_minutes", if (kind == "interval") whenData.getInt("every_minutes") else JSONObject.NULL)
            .put("daily_time", if (kind == "daily") whenData.getString("daily_at") else JSONObject.NULL)
            .put("run_at_ts", if (kind == "once") next.toEpochSecond() else JSONObject.NULL)
            .put("next_run_ts", next.toEpochSecond()).put("next_run_local", localTime(next.toEpochSecond()))
    }

    /**
     * Creates a finished conversation holding one assistant message; its origin is not user, so
     * stream refuses to write to it.
     */
    private fun backgroundConversation(title: String, origin: String, content: String): String {
        val id = id()
        // The preview keeps the first 160 characters.
        conversations[id] = obj("id" to id, "title" to title, "origin" to origin, "running" to false, "started_ts" to now, "last_message_ts" to now, "last_message_role" to "assistant", "last_message_preview" to content.take(160), "message_count" to 1)
        messages[id] = mutableListOf(obj("id" to id(), "role" to "assistant", "content" to content, "ts" to now, "turn_status" to "complete"))
        touch("conversations")
        return id
    }

    /**
     * Runs synchronously: the result conversation exists by the time the reply returns.
     */
    private fun runSchedule(data: JSONObject): JSONObject {
        val schedule = activeSchedule(required(data, "id"))
        val title = schedule.optString("title")
        val conversation = backgroundConversation(title, "schedule", "Demo scheduled review completed. The garden remains close to its climate targets.\n\nInstruction: ${schedule.optString("instruction")}")
        // Records the run and links the schedule to the conversation it produced.
        schedule.put("last_run_local", localTime(now)).put("last_run_ts", now).put("conversation_id", conversation)
        touch("schedules")
        return obj("ok" to true, "conversation_id" to conversation, "message" to "Scheduled review completed.")
    }

    /**
     * running comes from the job, so it turns false once the review coroutine finishes or is
     * cancelled.
     */
    private fun reviewStatus() = obj("enabled" to reviewEnabled, "running" to (reviewJob?.isActive == true), "interval_minutes" to reviewInterval, "prompt" to reviewPrompt, "review_prompt" to reviewPrompt, "default_prompt" to "Review the garden's recent observations and climate. Suggest careful next steps.", "last_run_ts" to reviewLastRun, "last_result" to reviewLastResult, "last_error" to JSONObject.NULL)

    /**
     * Starts a review only when enabled and none is active; otherwise the reply says why, with
     * queued false.
     */
    private fun startReview(): JSONObject {
        if (!reviewEnabled) return obj("queued" to false, "message" to "Plant review is disabled.")
        if (reviewJob?.isActive == true) return obj("queued" to false, "message" to "A review is already running.")
        // After its 1.2-second delay the coroutine takes the lock like any command, so its writes
        // never interleave with one.
        reviewJob = scope.launch {
            delay(1200)
            synchronized(lock) {
                val conversation = backgroundConversation("Garden review", "review", "Demo garden review completed. Aurora, Sol and Juniper show steady progress. The climate is close to target; keep observing pot weight and new growth.")
                reviewLastRun = now
                reviewLastResult = obj("conversation_id" to conversation, "summary" to "The garden is steady, with no urgent action needed.")
                // Clearing the reference marks the run finished for reviewStatus and startReview.
                reviewJob = null
                touch("settings", "conversations")
            }
        }
        // Announces the running state straight away; completion sends its own notice.
        touch("settings")
        return obj("queued" to true, "message" to "Review started.")
    }

    /**
     * Parsed from the literal on every call, so each caller gets a fresh object; symptoms/add
     * checks category ids against its categories list.
     */
    private fun taxonomy() = JSONObject("""{"categories":[{"id":"nutrient_deficiency","name":"Nutrient deficiency","labels":[{"id":"nitrogen","name":"Nitrogen"},{"id":"phosphorus","name":"Phosphorus"},{"id":"potassium","name":"Potassium"},{"id":"calcium","name":"Calcium"},{"id":"magnesium","name":"Magnesium"},{"id":"sulfur","name":"Sulfur"},{"id":"iron","name":"Iron"},{"id":"manganese","name":"Manganese"},{"id":"zinc","name":"Zinc"},{"id":"boron","name":"Boron"},{"id":"copper","name":"Copper"},{"id":"molybdenum","name":"Molybdenum"},{"id":"silicon","name":"Silicon"}]},{"id":"nutrient_excess","name":"Nutrient excess","labels":[{"id":"nitrogen_toxicity","name":"Nitrogen toxicity"},{"id":"nutrient_burn","name":"Nutrient burn"},{"id":"salt_buildup","name":"Salt buildup"}]},{"id":"ph_lockout","name":"pH lockout","labels":[{"id":"ph_too_high","name":"pH too high"},{"id":"ph_too_low","name":"pH too low"}]},{"id":"watering","name":"Watering","labels":[{"id":"overwatering","name":"Overwatering"},{"id":"underwatering","name":"Underwatering"},{"id":"root_bound","name":"Root bound"}]},{"id":"environment","name":"Environment","labels":[{"id":"heat_stress","name":"Heat stress"},{"id":"cold_stress","name":"Cold stress"},{"id":"light_burn","name":"Light burn"},{"id":"light_bleaching","name":"Light bleaching"},{"id":"low_humidity","name":"Low humidity"},{"id":"high_humidity","name":"High humidity"},{"id":"wind_burn","name":"Wind burn"},{"id":"vpd_stress","name":"VPD stress"},{"id":"light_leak","name":"Light leak"}]},{"id":"pest","name":"Pests","labels":[{"id":"spider_mites","name":"Spider mites"},{"id":"thrips","name":"Thrips"},{"id":"fungus_gnats","name":"Fungus gnats"},{"id":"aphids","name":"Aphids"},{"id":"whiteflies","name":"Whiteflies"},{"id":"caterpillars","name":"Caterpillars"},{"id":"leaf_miners","name":"Leaf miners"},{"id":"russet_mites","name":"Russet mites"},{"id":"broad_mites","name":"Broad mites"},{"id":"mealybugs","name":"Mealybugs"},{"id":"root_aphids","name":"Root aphids"}]},{"id":"disease","name":"Diseases","labels":[{"id":"powdery_mildew","name":"Powdery mildew"},{"id":"bud_rot","name":"Bud rot"},{"id":"root_rot","name":"Root rot"},{"id":"leaf_septoria","name":"Leaf septoria"},{"id":"fusarium","name":"Fusarium"},{"id":"damping_off","name":"Damping off"},{"id":"hop_latent_viroid","name":"Hop latent viroid"},{"id":"mosaic_virus","name":"Mosaic virus"}]},{"id":"development","name":"Development","labels":[{"id":"hermaphrodite","name":"Hermaphrodite"},{"id":"mutation","name":"Mutation"},{"id":"foxtailing","name":"Foxtailing"},{"id":"revegetation","name":"Revegetation"},{"id":"senescence","name":"Senescence"}]},{"id":"physical","name":"Physical damage","labels":[{"id":"mechanical_damage","name":"Mechanical damage"},{"id":"training_damage","name":"Training damage"},{"id":"spray_damage","name":"Spray damage"}]},{"id":"healthy","name":"Healthy","labels":[{"id":"healthy_leaf","name":"Healthy leaf"},{"id":"healthy_flower","name":"Healthy flower"},{"id":"healthy_plant","name":"Healthy plant"}]},{"id":"other","name":"Other","labels":[{"id":"unknown","name":"Unknown"}]}]}""")

    /**
     * Defaults describe a confirmed note at the current second with the sample climate reading;
     * data overrides all but the id. event/create, moveSubject and upload all create entries here.
     */
    private fun createEvent(data: JSONObject): JSONObject {
        val event = update(obj(
            "id" to id(),
            "type" to "note",
            "status" to "confirmed",
            "ts" to now,
            "subject_ids" to JSONArray(),
            "attachments" to JSONArray(),
            "env" to obj(
                "temperature" to 24.6,
                "humidity" to 62
            )
        ), data)
        // Title or body must be non-blank after merging; an upload passes through its file name as
        // the title.
        if (event.optString("title").isBlank() && event.optString("body").isBlank()) {
            throw ApiException("invalid_input", "Add a title or a note to this entry.")
        }
        events[event.getString("id")] = event
        touch("events")
        return event
    }

    /**
     * Acts on a change set by command suffix: revert needs status applied, while apply and discard
     * need staged.
     */
    private fun changeAction(command: String, data: JSONObject): JSONObject {
        val changeSet = find(changesets, required(data, "id"))
        val expected = if (command.endsWith("revert")) "applied" else "staged"
        if (changeSet.optString("status") != expected) {
            throw ApiException("invalid_state", "This change set is ${changeSet.optString("status")}. Refresh to see the latest state.")
        }
        // Only entry targets are acted on; other targets pass through the loop untouched.
        val changes = changeSet.optJSONArray("changes") ?: JSONArray()
        for (index in 0 until changes.length()) {
            val change = changes.getJSONObject(index)
            val targetId = change.optString("target_id")
            // Apply creates each entry under its target_id and refuses an id already in events,
            // soft-deleted ones included.
            if (command.endsWith("apply") && change.optString("target") == "entry") {
                if (events.containsKey(targetId)) {
                    throw ApiException("conflict", "An entry with this ID already exists. Refresh the diary.")
                }
                val after = change.getJSONObject("after")
                // The stored entry is a copy of after, with the id forced to target_id and no
                // attachments.
                events[targetId] = copy(after).put("id", targetId).put("attachments", JSONArray())
            } else if (command.endsWith("revert") && change.optString("target") == "entry") {
                // Revert soft-deletes the created entries, so event/restore can bring them back;
                // ids no longer present are skipped.
                events[targetId]?.put("deleted_ts", now)
            }
        }
        // Discard only changes the status; no entries are created or removed.
        changeSet.put(
            "status",
            when {
                command.endsWith("apply") -> "applied"
                command.endsWith("discard") -> "discarded"
                else -> "reverted"
            }
        )
        if (command.endsWith("apply")) {
            changeSet.put("applied_ts", now)
        }
        if (command.endsWith("revert")) {
            changeSet.put("reverted_ts", now)
        }
        // One notice covers change sets, diary entries and conversations.
        touch("changes", "events", "conversations")
        return changeSet
    }

    /**
     * Checks the when object used by schedule/create, schedule/update and setScheduleWhen.
     */
    private fun validateWhen(whenData: JSONObject) {
        // Exactly one kind of schedule time must be given.
        val keys = listOf("in_minutes", "every_minutes", "daily_at", "run_at_local").filter(whenData::has)
        // No key and two keys both fail, e.g. daily_at together with in_minutes.
        if (keys.size != 1) {
            throw ApiException("invalid_input", "Choose exactly one schedule time.")
        }
        // in_minutes must be at least 1, every_minutes at least 5, and daily_at a zero-padded
        // 24-hour HH:mm, so 9:00 fails and 09:00 passes.
        when (keys.single()) {
            "in_minutes" -> if (whenData.optInt("in_minutes") < 1) throw ApiException("invalid_input", "Delay must be at least one minute.")
            "every_minutes" -> if (whenData.optInt("every_minutes") < 5) throw ApiException("invalid_input", "Repeating schedules need at least five minutes.")
            "daily_at" -> if (!Regex("([01][0-9]|2[0-3]):[0-5][0-9]").matches(whenData.optString("daily_at"))) {
                throw ApiException("invalid_input", "Use a 24-hour time such as 19:00.")
            }
            "run_at_local" -> {
                // Any parse failure becomes invalid_input.
                val date = try {
                    LocalDateTime.parse(whenData.optString("run_at_local"))
                } catch (_: Exception) {
                    throw ApiException("invalid_input", "Use a local date and time such as 2026-10-04T19:00.")
                }
                // Read in the system zone; a moment equal to the current second already counts as
                // past.
                if (date.atZone(ZoneId.systemDefault()).toEpochSecond() <= now) {
                    throw ApiException("invalid_input", "Choose a future date and time.")
                }
            }
        }
    }

    /**
     * Title and instruction must be non-blank; the when object is validated here and again in
     * setScheduleWhen, both before the row is stored.
     */
    private fun createSchedule(data: JSONObject): JSONObject {
        required(data, "title")
        required(data, "instruction")
        // Only enabled, undeleted schedules count toward the limit of 50.
        if (schedules.values.count { it.optBoolean("enabled") && it.optLong("deleted_ts") == 0L } >= 50) {
            throw ApiException("invalid_input", "Maximum of 50 active schedules reached.")
        }
        val whenData = data.optJSONObject("when") ?: throw ApiException("invalid_input", "Choose a schedule time.")
        validateWhen(whenData)
        // The raw when object from data is stored on the row as well.
        val schedule = update(obj("id" to id(), "enabled" to true, "notify" to true, "created_ts" to now), data)
        setScheduleWhen(schedule, whenData)
        schedules[schedule.getString("id")] = schedule
        touch("schedules")
        return schedule
    }

    /**
     * Splits candidates into open ones (proposed, stale or trial) and history (any other status),
     * keeping insertion order.
     */
    private fun candidateList(): JSONObject {
        val open = mutableListOf<JSONObject>()
        val history = mutableListOf<JSONObject>()
        for (candidate in candidates.values) {
            if (candidate.optString("status") in setOf("proposed", "stale", "trial")) {
                open.add(candidate)
            } else {
                history.add(candidate)
            }
        }
        // The reads counter is removed from every listed candidate.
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

    /**
     * Reduces a candidate to id, name, status, sha, a file count and reason, plus whichever
     * optional keys are set.
     */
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
        // Absent or JSON-null keys are left out rather than sent as null.
        listOf("decided_at", "reverted_at", "reverted_by", "reverts", "revert", "trial").forEach { key ->
            row.opt(key).takeIf { it != null && it != JSONObject.NULL }?.let { compact.put(key, it) }
        }
        // reverting is true only for a kept candidate whose revert is proposed or in trial.
        compact.put("reverting", row.getString("status") == "kept" && revert?.optString("status") in setOf("proposed", "trial"))
        return compact
    }

    /**
     * The empty action, sent by git/candidate, counts as one read of a running trial.
     */
    private fun candidateAction(action: String, id: String): JSONObject {
        val candidate = candidates[id] ?: throw ApiException("invalid_input", "Unknown proposal id")
        val status = candidate.getString("status")
        // Shadows the now property with an ISO-8601 text used for decided_at and reverted_at.
        val now = Instant.ofEpochSecond(now).toString()
        when (action) {
            "apply" -> {
                // Only proposed candidates apply; a stale one gets its own conflict message.
                // Applying starts a trial with reads reset to 0 and 60 settle seconds.
                if (status == "stale") throw ApiException("conflict", "This proposal is based on an outdated state; ask the assistant for a new one.")
                if (status != "proposed") throw ApiException("refused", "A $status proposal cannot be applied.")
                candidate.put("status", "trial").put("reads", 0).put("trial", obj("phase" to "settling", "settle_seconds_left" to 60))
            }
            "revert" -> {
                // Reverting a trial ends it at once; reverting a kept candidate attaches a revert
                // that itself runs as a trial, and only once.
                if (status == "trial") {
                    candidate.put("status", "reverted").put("reverted_at", now).remove("trial")
                } else if (status == "kept" && !candidate.has("revert")) {
                    candidate.put("revert", obj("id" to "revert-$id", "status" to "trial", "reason" to ""))
                } else {
                    throw ApiException("refused", "A $status proposal cannot be reverted.")
                }
            }
            // Any other action advances a running trial.
            else -> {
                // The first read of a trial drops settle time to 30 seconds and the second makes
                // it kept, so apply followed by two git/candidate calls leaves a kept candidate.
                if (status == "trial") {
                    if (candidate.getInt("reads") == 0) {
                        candidate.put("reads", 1).put("trial", obj("phase" to "settling", "settle_seconds_left" to 30))
                    } else {
                        candidate.put("status", "kept").put("decided_at", now).remove("trial")
                    }
                } else if (status == "kept") {
                    // For a kept candidate whose revert is in trial, a read completes the revert:
                    // the candidate becomes reverted and its revert kept.
                    val revert = candidate.optJSONObject("revert")
                    if (revert?.optString("status") == "trial") {
                        candidate.put("status", "reverted").put("reverted_at", now).getJSONObject("revert").put("status", "kept")
                    }
                }
            }
        }
        // Every action answers with the compact form, even when nothing changed.
        return compactCandidate(candidate)
    }

    /**
     * Validates the action against the job's status, then applies a fixed transition for the
     * seeded two-step job.
     */
    private fun jobAction(data: JSONObject): JSONObject {
        val job = find(jobs, required(data, "job_id"))
        val action = required(data, "action")
        val status = job.optString("status")
        val steps = job.getJSONArray("steps")
        // Progress means a step has been done, failed, run or waited on; undo requires it.
        val hasProgress = (0 until steps.length()).any {
            steps.getJSONObject(it).optString("status") in setOf("done", "failed", "running", "waiting_user")
        }
        val step = data.opt("step")
        val stepIsValid = step is Int || step is Long
        // The step must be a JSON integer; text or a fractional number fails confirm even when
        // numerically right.
        val stepNumber = (step as? Number)?.toLong()
        // Allowed starting statuses per action; an unknown action fails before any state check.
        val valid = when (action) {
            "approve" -> status == "proposed"
            "cancel" -> status in setOf("proposed", "running", "waiting_user", "paused")
            "pause" -> status in setOf("running", "waiting_user")
            "resume" -> status == "paused"
            "undo" -> status in setOf("done", "failed", "cancelled", "paused") && hasProgress
            "confirm" -> {
                // The step must be 1 to 200 before it is compared with the waiting step.
                if (!stepIsValid || stepNumber == null || stepNumber !in 1L..200L) {
                    throw ApiException("invalid_input", "A step number from 1 to 200 is required.")
                }
                val waiting = job.optJSONObject("waiting")
                // Confirm answers only a wait on the same step whose reason is not secrets.
                status == "waiting_user" && waiting != null &&
                    stepNumber == waiting.optInt("step").toLong() &&
                    waiting.optString("reason") != "secrets"
            }
            else -> throw ApiException("invalid_input", "Unknown job action.")
        }
        // Every disallowed transition gets the same invalid_state reply.
        if (!valid) throw ApiException("invalid_state", "This job changed. Refresh before choosing an action.")
        when (action) {
            "approve", "resume" -> {
                // Approve and resume both mark step 1 done and wait on step 2; approving a
                // proposed job and then confirming step 2 finishes it.
                steps.getJSONObject(0).put("status", "done")
                steps.getJSONObject(1).put("status", "waiting_user")
                job.put("status", "waiting_user")
                    .put("current_step", 2)
                    .put(
                        "waiting",
                        obj(
                            "step" to 2,
                            "prompt" to "Press the sensor's pairing button, then confirm.",
                            "reason" to "physical"
                        )
                    )
            }
            "confirm" -> {
                // Finishing step 2 completes the job and clears the wait.
                steps.getJSONObject(1).put("status", "done")
                job.put("status", "done").put("waiting", JSONObject.NULL)
            }
            "pause" -> {
                // Pause returns step 2 to pending; resume later puts it back to waiting.
                steps.getJSONObject(1).put("status", "pending")
                job.put("status", "paused").put("waiting", JSONObject.NULL)
            }
            "cancel" -> {
                // Cancel skips every unfinished step and leaves done or failed ones as they are.
                for (i in 0 until steps.length()) {
                    val item = steps.getJSONObject(i)
                    if (item.optString("status") in setOf("pending", "running", "waiting_user")) {
                        item.put("status", "skipped")
                    }
                }
                job.put("status", "cancelled").put("waiting", JSONObject.NULL)
            }
            "undo" -> {
                // Undo marks progressed steps undone, skips pending ones and records a successful
                // undo with no errors.
                for (i in 0 until steps.length()) {
                    val item = steps.getJSONObject(i)
                    when (item.optString("status")) {
                        in setOf("done", "failed", "running", "waiting_user") -> item.put("status", "undone")
                        "pending" -> item.put("status", "skipped")
                    }
                }
                job.put("status", "undone")
                    .put("waiting", JSONObject.NULL)
                    .put("undo", obj("status" to "done", "errors" to JSONArray()))
            }
        }
        // Every action stamps updated_ts.
        job.put("updated_ts", now)
        // The job itself goes out on changes as a host_job event carrying a copy, instead of a
        // touch notice.
        _changes.tryEmit(obj("type" to "host_job", "job" to copy(job)))
        return obj("job" to job)
    }

    /**
     * Formats an epoch second in the system zone to minute precision with an offset suffix, such
     * as 19:00+02:00 at the end, or Z at zero offset.
     */
    private fun localTime(ts: Long): String =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mmXXX")
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochSecond(ts))

    /**
     * Every item reports available and a last change 30 seconds ago.
     */
    private fun climateItem(
        entityId: String,
        label: String,
        state: Any?,
        unit: String = "",
    ): JSONObject =
        obj(
            "entity_id" to entityId,
            "label" to label,
            "state" to state,
            "unit" to unit,
            "available" to true,
            "last_changed" to now - 30,
        )

    /**
     * vpd_delta is vpd minus target, so the Garden room gives 1.08 − 1.1, about −0.02, while
     * on_target is always true.
     */
    private fun climateTent(
        id: String,
        name: String,
        temperature: Double,
        humidity: Int,
        vpd: Double,
        target: Double,
    ): JSONObject =
        obj(
            "id" to id,
            "name" to name,
            "status" to climateItem("sensor.demo_${id}_status", "Controller", "Stable · on target"),
            "temperature" to climateItem("sensor.demo_temperature", "Temperature", temperature, "°C"),
            "humidity" to climateItem("sensor.demo_humidity", "Humidity", humidity, "%"),
            "vpd" to climateItem("sensor.demo_vpd", "VPD", vpd, "kPa"),
            "target" to climateItem("sensor.demo_target", "VPD target", target, "kPa"),
            "fan_level" to climateItem("sensor.demo_fan", "Ventilation", 4)
                .put("percent", 40)
                .put("scale_max", 10),
            "vpd_enabled" to climateItem("input_boolean.demo_vpd", "VPD automation", "on"),
            "vpd_delta" to vpd - target,
            "on_target" to true,
        )

    /**
     * Fixed readings for two rooms; the Garden room values match the seeded events and the chat
     * reply.
     */
    private fun climate(): JSONObject =
        obj(
            "ts" to now,
            "global" to JSONArray()
                .put(climateItem("sensor.grow_climate_health", "Controller health", "Running")),
            "tents" to JSONArray()
                .put(climateTent("veg", "Garden room", 24.6, 62, 1.08, 1.1))
                .put(climateTent("bloom", "Sun room", 25.2, 57, 1.30, 1.3)),
        )

    /**
     * Parses the bundled entity array; items that are not objects, or that fromStateObject maps to
     * null, are skipped, and any exception yields no entities at all.
     */
    private fun loadEntities(): Map<String, EntityState> = try {
        val array = JSONArray(resources.entitiesJson())
        // associateBy keeps the last of any duplicate entity ids.
        buildList {
            for (index in 0 until array.length()) {
                array.optJSONObject(index)?.let { EntityStore.fromStateObject(it) }?.let(::add)
            }
        }.associateBy { it.entityId }
    } catch (_: Exception) {
        emptyMap()
    }

    /**
     * Sorted by entity id, so get_states gives a stable order.
     */
    private fun allStates(): JSONArray =
        JSONArray().also { array ->
            _entities.value.values
                .sortedBy { it.entityId }
                .forEach { array.put(EntityStore.toStateObject(it)) }
        }

    /**
     * ServicePolicy.check runs first, against room targets derived from the current entities; the
     * 300 ms delay runs outside the lock.
     */
    override suspend fun callService(domain: String, service: String, entityId: String, data: JSONObject): JSONObject {
        ServicePolicy.check(domain, service, entityId, data, ServicePolicy.roomTargetsOf(_entities.value.values))
        delay(300)
        if (entityId != null) {
            synchronized(lock) {
                // Read, change and write share one locked block, so concurrent service calls
                // cannot overwrite each other's result.
                val current = _entities.value[entityId]
                    ?: throw ApiException("not_found", "Unknown entity $entityId.")
                val changed = applyService(current, domain, service, data)
                // Linked effects join the same assignment, so collectors never see the switch
                // changed without its timer.
                _entities.value = _entities.value + (entityId to changed) + linkedEffects(changed)
            }
            // Sent after the state flow holds the new value, outside the lock.
            touch("climate")
        }
        return obj("context" to obj("id" to id(), "parent_id" to null, "user_id" to "demo"))
    }

    private fun applyService(
        current: EntityState,
        domain: String,
        service: String,
        data: JSONObject,
    ): EntityState {
        // Fractional epoch seconds, the form EntityState timestamps use here.
        val now = System.currentTimeMillis() / 1000.0
        // Works on a copy of the attributes, so the stored state is untouched until callService
        // publishes the result.
        val attributes = JSONObject(current.attributes.toString())
        // lastChanged moves only when the state text changes; lastUpdated always does, so turning
        // on a switch that is already on refreshes only lastUpdated.
        fun changed(state: String): EntityState =
            current.copy(
                state = state,
                attributes = attributes,
                lastChanged = if (state != current.state) now else current.lastChanged,
                lastUpdated = now,
            )
        // Handles switch and input_boolean on/off, number and input_number set_value and
        // input_datetime set_datetime; any other pair fails with unsupported_service.
        return when ("$domain.$service") {
            "switch.turn_on", "input_boolean.turn_on" -> changed("on")
            "switch.turn_off", "input_boolean.turn_off" -> changed("off")
            "number.set_value", "input_number.set_value" -> {
                // Range check and rounding happen in formatNumber.
                val requested = numberArgument(data, "value")
                changed(formatNumber(requested, attributes))
            }
            "input_datetime.set_datetime" -> changed(applyDateTime(attributes, data))
            else -> throw ApiException(
                "unsupported_service",
                "This device action is unavailable in the native app. Use Home Assistant instead."
            )
        }
    }

    /**
     * Turning switch.brummer_mute on or off also drives timer.brummer_mute_remaining; any other
     * entity, or a missing timer, produces no extra change.
     */
    private fun linkedEffects(changed: EntityState): Map<String, EntityState> {
        if (changed.entityId != "switch.brummer_mute") return emptyMap()
        val timer = _entities.value["timer.brummer_mute_remaining"] ?: return emptyMap()
        val now = System.currentTimeMillis() / 1000.0
        val attributes = JSONObject(timer.attributes.toString())
        val state = if (changed.state == "on") {
            // Duration comes from input_number.brummer_mute_duration_min when it is positive, else
            // 30 minutes.
            val minutes = _entities.value["input_number.brummer_mute_duration_min"]
                ?.numeric
                ?.takeIf { it > 0 } ?: 30.0
            // Minutes to whole seconds: 45 minutes gives 2700.
            val duration = (minutes * 60.0).roundToLong()
            // H:MM:SS, so 2700 seconds is 0:45:00 and 5400 is 1:30:00.
            val display = "%d:%02d:%02d".format(
                Locale.ROOT,
                duration / 3600,
                duration % 3600 / 60,
                duration % 60,
            )
            attributes.put("remaining", display)
                .put("finishes_at", EntityStore.isoTimestamp(now + duration))
            "active"
        } else {
            // Turning off clears the countdown attributes and idles the timer.
            attributes.remove("remaining")
            attributes.remove("finishes_at")
            "idle"
        }
        return mapOf(
            "timer.brummer_mute_remaining" to timer.copy(
                state = state,
                attributes = attributes,
                lastChanged = if (state != timer.state) now else timer.lastChanged,
                lastUpdated = now,
            )
        )
    }

    /**
     * Accepts a JSON number or numeric text: 21.5 and "21.5" both give 21.5, while missing,
     * non-numeric, NaN and infinite values fail.
     */
    private fun numberArgument(data: JSONObject, key: String): Double {
        val value = when (val raw = data.opt(key)) {
            is Number -> raw.toDouble()
            is String -> raw.toDoubleOrNull()
            else -> null
        }
        if (value == null || !value.isFinite()) {
            throw ApiException("invalid_input", "A numeric $key is required.")
        }
        return value
    }

    /**
     * Bounds apply only when the attributes define min or max.
     */
    private fun formatNumber(value: Double, attributes: JSONObject): String {
        val minimum = attributes.optDouble("min", Double.NaN)
        val maximum = attributes.optDouble("max", Double.NaN)
        if ((!minimum.isNaN() && value < minimum) || (!maximum.isNaN() && value > maximum)) {
            throw ApiException("invalid_input", "Choose a value between $minimum and $maximum.")
        }
        // Rounds to four decimals: 21.123456 becomes 21.1235.
        return ((value * 10_000).roundToLong() / 10_000.0).toString()
    }

    /**
     * Resolves a date and time from the request, writes them into attrs and returns the new state
     * text; without has_date or has_time attributes an entity is treated as time-only.
     */
    private fun applyDateTime(attrs: JSONObject, data: JSONObject): String {
        val hasDate = attrs.optBoolean("has_date")
        val hasTime = attrs.optBoolean("has_time", true)
        var date: LocalDate? = null
        var time: LocalTime? = null
        // Sources apply in order datetime, date, time, timestamp, each overriding what came
        // before: a datetime plus a time keeps the datetime's date with the new time.
        try {
            // A timezone-free datetime; a space separator is accepted too.
            data.optString("datetime")
                .takeIf { it.isNotBlank() }
                ?.let { LocalDateTime.parse(it.replace(' ', 'T')) }
                ?.also { date = it.toLocalDate(); time = it.toLocalTime() }
            data.optString("date").takeIf { it.isNotBlank() }?.let { date = LocalDate.parse(it) }
            data.optString("time").takeIf { it.isNotBlank() }?.let { time = LocalTime.parse(it) }
            if (data.has("timestamp")) {
                val zoned = Instant.ofEpochSecond(data.optLong("timestamp"))
                    .atZone(ZoneId.systemDefault())
                date = zoned.toLocalDate(); time = zoned.toLocalTime()
            }
        } catch (_: DateTimeParseException) {
            throw ApiException("invalid_input", "Choose a valid date or time.")
        }
        // Parts nobody supplied default to midnight and today.
        val resolvedTime = time ?: LocalTime.MIDNIGHT
        val resolvedDate = date ?: LocalDate.now(ZoneId.systemDefault())
        // Only the parts the entity has are written.
        if (hasTime) attrs.put("hour", resolvedTime.hour).put("minute", resolvedTime.minute).put("second", resolvedTime.second)
        if (hasDate) attrs.put("year", resolvedDate.year).put("month", resolvedDate.monthValue).put("day", resolvedDate.dayOfMonth)
        // Time-only entities store seconds since midnight; anything with a
        // date stores the local epoch second.
        attrs.put(
            "timestamp",
            if (hasTime && !hasDate) resolvedTime.toSecondOfDay()
            else resolvedDate.atTime(resolvedTime).atZone(ZoneId.systemDefault()).toEpochSecond(),
        )
        // State text reads date and HH:MM:SS for date-and-time entities, the ISO date for
        // date-only ones and HH:MM:SS for time-only ones; 19:30 on a time-only entity also stores
        // timestamp 70200.
        val clock = String.format(Locale.ROOT, "%02d:%02d:%02d", resolvedTime.hour, resolvedTime.minute, resolvedTime.second)
        return if (hasDate && hasTime) "$resolvedDate $clock"
        else if (hasDate) resolvedDate.toString() else clock
    }

    // ---- history + camera streams ----------------------------------------

    override suspend fun history(
        entityIds: List<String>, startMs: Long, endMs: Long,
    ): Map<String, List<HistoryPoint>> {
        // A zero-length range passes here and yields empty lists from syntheticHistory.
        if (endMs < startMs) throw ApiException("invalid_input", "The history range ends before it starts.")
        // Milliseconds to fractional seconds.
        val t0 = startMs / 1000.0; val t1 = endMs / 1000.0
        val current = _entities.value
        return entityIds.associateWith { entity ->
            syntheticHistory(current[entity], t0, t1)
        }
    }

    /**
     * Builds a plausible history that ends at the entity's current state.
     */
    private fun syntheticHistory(entity: EntityState?, t0: Double, t1: Double): List<HistoryPoint> {
        entity ?: return emptyList()
        // Unknown entities and empty or reversed ranges give no points.
        if (t1 <= t0) return emptyList()
        val number = entity.numeric
        if (number == null) {
            // On/off states alternate over five points at 0, 35, 70, 85 and 100 % of the range,
            // ending in the current state; other text states give two flat points.
            val toggled = when (entity.state) {
                "on" -> "off"
                "off" -> "on"
                else -> return listOf(HistoryPoint(t0, entity.state, null), HistoryPoint(t1, entity.state, null))
            }
            val duration = t1 - t0
            return listOf(
                HistoryPoint(t0, toggled, null),
                HistoryPoint(t0 + duration * 0.35, entity.state, null),
                HistoryPoint(t0 + duration * 0.7, toggled, null),
                HistoryPoint(t0 + duration * 0.85, entity.state, null),
                HistoryPoint(t1, entity.state, null),
            )
        }
        // Amplitude is 4 % of the magnitude but at least 0.05: 24.6 swings by 0.984, 1.0 by 0.05.
        val amplitude = maxOf(kotlin.math.abs(number) * 0.04, 0.05)
        // Non-negative readings are never pushed below zero by the wave.
        val minimum = if (number >= 0) 0.0 else Double.NEGATIVE_INFINITY
        // 48 points evenly spaced from t0 to t1 inclusive, each index/47 of the range in.
        return (0 until 48).map { index ->
            val time = t0 + (t1 - t0) * index / 47.0
            // A wave with a 21,600-second period plus a quarter-size one with a 3,600-second
            // period, both tied to absolute time, so overlapping requests agree where they
            // overlap.
            val wave = sin(time / 21_600.0 * 2 * Math.PI) * amplitude +
                sin(time / 3_600.0 * 2 * Math.PI) * amplitude * 0.25
            // The last point always lands exactly on the current value.
            val raw = if (index == 47) number else number + wave
            // Rounded to two decimals; the text form is the same number.
            val value = Math.round(raw.coerceAtLeast(minimum) * 100) / 100.0
            HistoryPoint(time, value.toString(), value)
        }
    }

    /**
     * Unknown ids fail with not_found; the frame is rendered by the resources from the entity's
     * friendly name.
     */
    override suspend fun cameraStill(entityId: String): ByteArray {
        val entity = _entities.value[entityId]
            ?: throw ApiException("not_found", "Unknown camera $entityId.")
        return resources.cameraFrame(entity.friendlyName)
    }

    /**
     * Nothing runs until collection, so an unknown id fails when the flow is collected, not on
     * this call; flowOn keeps the rendering and decoding on Default.
     */
    override fun cameraStream(entityId: String): Flow<Bitmap> = flow {
        val entity = _entities.value[entityId]
            ?: throw ApiException("not_found", "Unknown camera $entityId.")
        // Runs until the collector cancels, one frame a second labelled with the local time to the
        // second; frames that fail to decode are skipped.
        while (true) {
            val time = LocalTime.now(ZoneId.systemDefault()).withNano(0)
            resources.decodeFrame(resources.cameraFrame("${entity.friendlyName} \u00b7 $time"))?.let { emit(it) }
            delay(1_000)
        }
    }.flowOn(Dispatchers.Default)

    // ---- statistics series ----------------------------------------------

    private fun series(data: JSONObject): JSONArray {
        // Defaults to the last 24 hours; the range must be positive and at most 365 days.
        val start = data.optLong("start_ts", now - 86_400)
        val end = data.optLong("end_ts", now)
        if (end <= start || end - start > 31_536_000L) {
            throw ApiException("invalid_input", "Choose a range between one second and 365 days.")
        }
        val span = end - start
        val entityId = data.optString("entity_id")
        // Chosen by substring of the entity id: humidity ids get 62, vpd ids 1.1 and anything else
        // 24.6.
        val base = when {
            "humidity" in entityId -> 62.0
            "vpd" in entityId -> 1.1
            else -> 24.6
        }

        // A slow sine wave around the base value; small bases swing less.
        fun valueAt(ts: Long): Double = base + sin(ts / 21_600.0) * (if (base < 2.0) 0.08 else 1.6)

        // limit caps the number of rows in every mode.
        val limit = data.optInt("limit", 2000)
        if (limit !in 1..2000) throw ApiException("invalid_input", "Choose between 1 and 2,000 history points.")
        // On/off entities are handled before the rollup choice, with their own raw and daily
        // forms.
        if (isOnOffEntity(entityId)) {
            return onOffSeries(entityId, start, end, limit, data.optString("rollup", "raw"))
        }
        val array = JSONArray()
        val rollup = data.optString("rollup", "raw")
        // Any rollup other than daily or hourly counts as raw.
        if (rollup != "daily" && rollup != "hourly") {
            // Up to 48 evenly spaced points including both ends: a 10-second range gives 11 points
            // a second apart.
            val points = minOf(48L, 1L + span).toInt()
            repeat(minOf(points, limit)) { index ->
                val ts = index * span / (points - 1).coerceAtLeast(1) + start
                array.put(obj("ts" to ts, "num" to valueAt(ts), "str" to JSONObject.NULL))
            }
        } else {
            // Rollups give one row per local day from start's day through end's day, hourly
            // included.
            val zone = ZoneId.systemDefault()
            var day = Instant.ofEpochSecond(start).atZone(zone).toLocalDate()
            val lastDay = Instant.ofEpochSecond(end).atZone(zone).toLocalDate()
            while (!day.isAfter(lastDay) && array.length() < limit) {
                // Each day is sampled every 900 seconds across the whole day, regardless of start
                // and end, so a 24-hour day has 96 samples.
                val samples = (day.atStartOfDay(zone).toEpochSecond() until
                    day.plusDays(1).atStartOfDay(zone).toEpochSecond() step 900L).map { valueAt(it) }
                val row = obj(
                    "local_day" to day.toString(),
                    "mean" to samples.average(),
                    "min" to samples.minOrNull(),
                    "max" to samples.maxOrNull(),
                    "samples" to samples.size,
                )
                // Hourly rows add on_seconds as JSON null; only on/off series fill it.
                if (rollup == "hourly") row.put("on_seconds", JSONObject.NULL)
                array.put(row)
                day = day.plusDays(1)
            }
        }
        return array
    }

    /**
     * Decided by domain, or by a current state of on or off, so a sensor reading on counts too.
     */
    private fun isOnOffEntity(entityId: String): Boolean =
        entityId.substringBefore('.') in setOf("switch", "binary_sensor", "input_boolean") ||
            _entities.value[entityId]?.state in setOf("on", "off")

    /**
     * Repeats a pattern built from the entity's current state, taken as off when it is unknown or
     * not on or off.
     */
    private fun onOffSeries(entityId: String, start: Long, end: Long, limit: Int, rollup: String): JSONArray {
        val current = _entities.value[entityId]?.state?.takeIf { it == "on" || it == "off" } ?: "off"
        val other = if (current == "on") "off" else "on"
        val period = 18_000L
        // Worked example: if end falls in slot 100, slots 99, 96, 93 and so on hold the opposite
        // state while slot 100 holds the current one, so the series ends in the present state.
        val anchor = Math.floorDiv(end, period)

        // Every third 5-hour slot, counted back from the end, holds the opposite state.
        fun stateAt(ts: Long): String =
            if (Math.floorMod(anchor - Math.floorDiv(ts, period), 3L) != 1L) current else other

        val array = JSONArray()
        if (rollup != "daily" && rollup != "hourly") {
            // Starts with the state at start, then adds a point only at slot boundaries where the
            // state flips, up to end or limit.
            array.put(obj("ts" to start, "num" to null, "str" to stateAt(start)))
            // The first boundary strictly after start.
            var ts = (Math.floorDiv(start, period) + 1L) * period
            while (ts <= end && array.length() < limit) {
                // A flip is detected by comparing with the second just before the boundary.
                if (stateAt(ts) != stateAt(ts - 1L)) {
                    array.put(obj("ts" to ts, "num" to null, "str" to stateAt(ts)))
                }
                ts += period
            }
            return array
        }
        val zone = ZoneId.systemDefault()
        var day = Instant.ofEpochSecond(start).atZone(zone).toLocalDate()
        val lastDay = Instant.ofEpochSecond(end).atZone(zone).toLocalDate()
        while (!day.isAfter(lastDay) && array.length() < limit) {
            val dayStart = day.atStartOfDay(zone).toEpochSecond()
            val dayEnd = day.plusDays(1).atStartOfDay(zone).toEpochSecond()
            // on_seconds is the count of on samples, taken every 900 seconds, times 900.
            val onSeconds = (dayStart until dayEnd step 900L).count { stateAt(it) == "on" } * 900L
            val row = obj(
                "local_day" to day.toString(),
                "mean" to null,
                "min" to null,
                "max" to null,
                "samples" to (dayEnd - dayStart) / 900L,
            )
            // Only hourly rows carry on_seconds; daily rows keep mean, min and max null.
            if (rollup == "hourly") row.put("on_seconds", onSeconds)
            array.put(row)
            day = day.plusDays(1)
        }
        return array
    }

    /**
     * Starts one chat turn and returns its handle at once; the reply reaches onEvent as events
     * while a coroutine runs the scripted turn.
     */
    override suspend fun stream(data: JSONObject, onEvent: (JSONObject) -> Unit): Int {
        val text = required(data, "text")
        // Length is measured on the trimmed text.
        if (text.length > 12000) {
            throw ApiException("invalid_input", "Keep messages under 12,000 characters.")
        }
        // Keys streams and callbacks for this turn.
        val handle = sequence.incrementAndGet()

        lateinit var conversationId: String
        lateinit var assistant: JSONObject
        // Checks and the first writes share one lock, so a failed check leaves no user or
        // assistant message behind.
        synchronized(lock) {
            val requested = data.optString("conversation_id")
            // A blank id starts a new conversation under a fresh UUID.
            conversationId = requested.ifBlank { id() }
            // One turn per conversation at a time.
            if (conversationId in activeTurns) {
                throw ApiException("busy", "A reply is already running. Please wait or cancel it.")
            }
            // Up to 20 attachment ids, each of which must be a known attachment, or the turn fails
            // with not_found.
            val attachmentIds = data.optJSONArray("attachment_ids") ?: JSONArray()
            if (attachmentIds.length() > 20) {
                throw ApiException("invalid_input", "Attach up to 20 files to a message.")
            }
            val pictures = (0 until attachmentIds.length()).map { position ->
                find(photos, attachmentIds.getString(position))
            }
            // A new conversation takes the first 44 characters of the message as its title and the
            // given subject id, blank if none, as its scope.
            val conversation = conversations.getOrPut(conversationId) {
                obj(
                    "id" to conversationId,
                    "title" to text.take(44),
                    "origin" to "user",
                    "started_ts" to now,
                    "scope_subject_id" to data.optString("subject_id"),
                )
            }
            // Conversations from schedules and reviews have another origin and cannot receive
            // messages.
            if (conversation.optString("origin", "user") != "user") {
                throw ApiException("invalid_state", "Background conversations are read only.")
            }

            if (conversation.optLong("archived_ts") > 0L) {
                throw ApiException("archived", "Restore this conversation before sending a message.")
            }

            val list = messages.getOrPut(conversationId) { mutableListOf() }

            // The user message carries copies of the attachment rows.
            list += obj(
                "id" to id(),
                "role" to "user",
                "content" to text,
                "ts" to now,
                "attachments" to array(pictures),
            )
            // Placeholder row filled in place by the coroutine; auto is recorded as low, any other
            // effort as is, and null leaves effort null.
            assistant = obj(
                "id" to id(),
                "role" to "assistant",
                "content" to "",
                "ts" to now,
                "turn_status" to "running",
                "context_package" to obj("effort" to if (reasoningEffort == "auto") "low" else reasoningEffort),
            )
            list += assistant
            // message_count covers both new rows.
            conversation.put("running", true).put("last_message_ts", now).put("message_count", list.size)
            // Registers the running turn; chat/cancel and the completion block both remove it.
            activeTurns[conversationId] = handle
            touch("conversations")
        }

        // Created lazily and started only after its job and callback are registered below; an
        // eagerly started coroutine could emit before callbacks[handle] exists, and those events
        // would be skipped.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            // Delivers an event to the registered callback on the callback dispatcher; callback failures are ignored.
            suspend fun emit(handle: Int, event: JSONObject) {
                // Looked up for every event, so removing the callback by chat/cancel or
                // unsubscribe stops delivery mid-turn.
                val callback = synchronized(lock) { callbacks[handle] }
                if (callback != null) {
                    // withContext suspends the turn until the callback returns, so events arrive
                    // in order and each delay starts after the previous delivery.
                    withContext(callbackDispatcher) { runCatching { callback(event) } }
                }
            }

            // Two started events go out, the second adding the assistant message id.
            emit(handle, obj("type" to "started", "conversation_id" to conversationId))
            emit(
                handle,
                obj(
                    "type" to "started",
                    "conversation_id" to conversationId,
                    "message_id" to assistant.getString("id"),
                ),
            )
            // An effort event is sent only when the turn has an effort.
            assistant.getJSONObject("context_package").takeUnless { it.isNull("effort") }?.let { effort ->
                emit(
                    handle,
                    obj(
                        "type" to "effort",
                        "level" to effort.getString("effort"),
                        "reason" to "Offline demonstration",
                    ),
                )
            }
            // A simulated tool call lasting 450 ms.
            emit(handle, obj("type" to "tool", "id" to "demo-check", "name" to "read_garden_overview", "status" to "running"))
            delay(450)
            emit(handle, obj("type" to "tool", "id" to "demo-check", "name" to "read_garden_overview", "status" to "complete", "ok" to true))

            // Keyword checks are plain substrings of the lowered text, so dimmer or proposal both
            // trigger the proposal branch.
            val lowered = text.lowercase(Locale.ROOT)
            val proposal = if ("propos" in lowered || "dim" in lowered) {
                synchronized(lock) {
                    // Uses the seeded assistant-night-dim candidate whatever its status, copied
                    // under the lock without reads.
                    candidates["assistant-night-dim"]?.let { candidate ->
                        copy(candidate).also { it.remove("reads") }
                    }
                }
            } else {
                null
            }
            if (proposal != null) {
                val proposalCall = obj(
                    "id" to "demo-propose",
                    "name" to "propose_config_change",
                    "status" to "complete",
                    "ok" to true,
                    "result" to obj(
                        "candidate" to proposal,
                        "review_url" to "/app/local_riti_sync",
                    ),
                )
                // The running event is the same call without its result.
                emit(handle, copy(proposalCall).put("type", "tool").put("status", "running").apply { remove("result") })
                delay(450)
                emit(handle, copy(proposalCall).put("type", "tool"))
                // Kept on the stored assistant row so chat/messages shows the tool call later.
                synchronized(lock) { assistant.put("tool_calls", JSONArray().put(proposalCall)) }
            }

            var reply = if (proposal != null) {
                "I have prepared a configuration proposal: " + proposal.getString("message") +
                    ". It changes " + proposal.getJSONArray("files").length() +
                    " file. Apply it below to start a trial; it keeps itself when Home Assistant stays healthy."
            } else {
                "Your demo garden is doing well: 24.6 \u00b0C, 62% humidity and 1.08 kPa VPD in the Garden room. " +
                    "Aurora's latest note records healthy, upright leaves after watering.\n\nCheck the pot's weight before watering again, and keep observing new growth."
            }

            // Mentions of log, record or note stage a journal change set whose entry body is the
            // user's text; its reply replaces the proposal text, though the proposal's tool call
            // stays.
            if ("log" in lowered || "record" in lowered || "note" in lowered) {
                val changesetId = id()
                val entryId = id()
                val changeset = obj(
                    "id" to changesetId,
                    "changeset_id" to changesetId,
                    "summary" to "Add your observation to the journal",
                    "status" to "staged",
                    "auto" to false,
                    "conversation_id" to conversationId,
                    "message_id" to assistant.getString("id"),
                    "created_ts" to now,
                    "changes" to JSONArray().put(
                        obj(
                            "seq" to 1,
                            "target" to "entry",
                            "action" to "create",
                            "target_id" to entryId,
                            "label" to "Garden observation",
                            "before" to JSONObject.NULL,
                            "after" to obj(
                                "id" to entryId,
                                "type" to "note",
                                "title" to "Garden observation",
                                "body" to text,
                                "subject_ids" to JSONArray(),
                                "ts" to now,
                            ),
                        ),
                    ),
                )
                // Stored before the changes event goes out, so changes/get already finds it when
                // the event arrives.
                synchronized(lock) { changesets[changesetId] = changeset }
                emit(handle, obj("type" to "changes", "changeset" to changeset))
                reply = "I've prepared a journal entry from your observation. Review the proposed change below and tap Apply when you're happy with it. Your diary stays unchanged until you approve."
            }
            reply += "\n\nDemo response \u00b7 connect Home Assistant for your live assistant."

            // 24-character deltas 45 ms apart: a 100-character reply goes out as four 24-character
            // pieces and a final 4.
            for (delta in reply.chunked(24)) {
                delay(45)
                emit(handle, obj("type" to "delta", "text" to delta))
            }

            synchronized(lock) {
                // Stores the full content and completes the turn, updates the conversation preview
                // and unregisters the turn, so the conversation accepts a new message.
                assistant.put("content", reply).put("turn_status", "complete")
                conversations[conversationId]
                    ?.put("running", false)
                    ?.put("last_message_preview", reply.take(160))
                    ?.put("last_message_role", "assistant")
                activeTurns.remove(conversationId)
                // The callback stays registered until the complete event below is delivered.
                streams.remove(handle)
                touch("conversations", "changes")
            }

            // Carries a detached copy of the final assistant row.
            emit(
                handle,
                obj(
                    "type" to "complete",
                    "result" to obj(
                        "conversation_id" to conversationId,
                        "message" to copy(assistant),
                        "pictures" to JSONArray(),
                        "tool_calls" to (assistant.optJSONArray("tool_calls") ?: JSONArray()),
                        "proposals" to JSONArray(),
                        "context_package" to assistant.optJSONObject("context_package"),
                    ),
                ),
            )
            // Dropped only after the final event.
            synchronized(lock) { callbacks.remove(handle) }
        }
        synchronized(lock) {
            // Registration precedes job.start, which the lazy job waits for.
            streams[handle] = job
            callbacks[handle] = onEvent
        }
        job.start()
        // The same handle is what unsubscribe takes to stop delivery.
        return handle
    }

    /**
     * Pushes a full entity snapshot until unsubscribe or close cancels the job; the first arrives
     * only after the first 15-second wait.
     */
    override suspend fun subscribeEntities(
        ids: List<String>,
        onEvent: (JSONObject) -> Unit,
    ): Int {
        // Drawn from the same counter as chat handles.
        val subId = sequence.incrementAndGet()
        val job = scope.launch {
            // Periodic demo refresh every 15 seconds.
            while (isActive) {
                delay(15_000)
                withContext(callbackDispatcher) {
                    // Delivered on the same callback dispatcher chat events use.
                    deliverEntities(onEvent)
                }
                // Each refresh also sends a climate change notice.
                touch("climate")
            }
        }
        // The callback is captured by the job rather than stored in callbacks.
        synchronized(lock) { streams[subId] = job }
        return subId
    }

    /**
     * Removes the callback and cancels the job, except for a chat turn still running, which
     * continues silently and still stores its reply.
     */
    override suspend fun unsubscribe(id: Int) {
        synchronized(lock) {
            callbacks.remove(id)
            // A stream still used by an active turn keeps running.
            if (!activeTurns.containsValue(id)) streams.remove(id)?.cancel()
        }
    }

    override suspend fun upload(
        bytes: ByteArray,
        name: String,
        mime: String,
        eventId: String?,
        subjectId: String?,
    ): JSONObject = synchronized(lock) {
        // The demo keeps at most 16 MB of uploaded files in memory.
        if (bytes.isEmpty()) throw ApiException("invalid_input", "The file is empty.")
        // Counted as 16 * 1024 * 1024 bytes, summed over every stored upload plus this one; an
        // upload that reaches the cap exactly is accepted.
        if (bytes.size.toLong() + media.values.sumOf { it.size.toLong() } > 16 * 1024 * 1024) {
            throw ApiException(
                "too_large",
                "The demo holds up to 16 MB of uploaded files. Leave and reopen the demo to clear them, or connect your own garden.",
            )
        }
        // Without an event id a media entry titled with the file name is created, tagged with the
        // subject when given; an unknown event id fails before anything is stored.
        val attachedEventId = eventId ?: createEvent(
            obj(
                "type" to "media",
                "title" to name,
                "subject_ids" to JSONArray(listOfNotNull(subjectId)),
            ),
        ).getString("id")
        // kind is photo for any image/ MIME type and file otherwise; subject_ids follow the
        // attached event.
        val attachment = obj(
            "id" to id(),
            "attachment_id" to "",
            "event_id" to attachedEventId,
            "kind" to if (mime.startsWith("image/")) "photo" else "file",
            "name" to name,
            "mime" to mime,
            "bytes" to bytes.size,
            "bytes_" to bytes.size,
            "has_original" to false,
            "deduplicated" to false,
            "subject_id" to subjectId,
            "subject_ids" to (find(events, attachedEventId).optJSONArray("subject_ids") ?: JSONArray()),
            "event_title" to find(events, attachedEventId).optString("title"),
        )
        // attachment_id equals id, matching the seeded photo rows.
        attachment.put("attachment_id", attachment.getString("id"))
        photos[attachment.getString("id")] = attachment
        media[attachment.getString("id")] = bytes
        // The event holds a copy taken after attachment_id is set.
        find(events, attachedEventId).optJSONArray("attachments")?.put(copy(attachment))
        touch("photos", "events")
        // A copy goes back, so the stored row stays detached.
        copy(attachment)
    }

    /**
     * Reads the stream into memory on the IO dispatcher, then stores it through upload.
     */
    override suspend fun uploadFrom(
        name: String,
        mime: String,
        size: Long?,
        openInput: () -> InputStream,
        eventId: String?,
        subjectId: String?,
    ): JSONObject = withContext(Dispatchers.IO) {
        // Measured once; upload checks the total again under the lock, which also catches uploads
        // that landed in the meantime.
        val remainingDemoBytes = synchronized(lock) {
            (16 * 1024 * 1024) - media.values.sumOf { it.size.toLong() }
        }
        // A declared size above the remaining space fails before the stream is opened.
        if (size != null && size > remainingDemoBytes) {
            throw ApiException(
                "too_large",
                "The demo holds up to 16 MB of uploaded files. Leave and reopen the demo to clear them, or connect your own garden.",
            )
        }
        // The reported size may be missing or wrong, so the read itself is
        // bounded by the remaining demo space as well.
        val bytes = readBoundedUpload(
            openInput = openInput,
            maxBytes = remainingDemoBytes,
            tooLarge =
                "The demo holds up to 16 MB of uploaded files. Leave and reopen the demo to clear them, or connect your own garden.",
        )
        upload(bytes, name, mime, eventId, subjectId)
    }

    /** Bytes for an uploaded photo id, or null when there are none. */
    override fun mediaBytes(id: String): ByteArray? = synchronized(lock) {
        // An upload id returns its bytes; a symptom id falls back to the bytes of its attachment.
        // The seeded photo has none, so it yields null.
        media[id] ?: symptoms[id]?.optString("attachment_id")?.let { media[it] }
    }

    /**
     * Buffers downloadTo's output in memory.
     */
    override suspend fun download(path: String): ByteArray {
        val out = ByteArrayOutputStream()
        downloadTo(path, out)
        return out.toByteArray()
    }

    /**
     * Serves in-memory media or a generated symptom export; anything else fails with not_found.
     */
    override suspend fun downloadTo(path: String, output: OutputStream): Long {
        // The path is resolved against the session's server URL by safeServerLink, then parsed as
        // an HTTP URL.
        val resolved = safeServerLink(session.value.serverUrl, path)
        val photoPath = resolved?.toHttpUrlOrNull()
        // Media links are served from the in-memory uploads.
        if (photoPath != null && photoPath.encodedPath.startsWith("/api/grow_diary/media/")) {
            // The last path segment is the id, looked up through mediaBytes, so symptom ids work
            // too.
            val bytes = mediaBytes(photoPath.pathSegments.last())
                ?: throw ApiException(
                    "not_found",
                    "This sample illustration has no photographic file. Upload your own photo to save it again.",
                )
            output.write(bytes)
            output.flush()
            return bytes.size.toLong()
        }
        // Exports are served only for the two exact file URLs on the demo origin that
        // symptoms/export hands out.
        val approved = listOf(
            "symptom-library-demo.zip",
            "symptom-library-demo-verified.zip",
        ).map { "https://demo.grower.example/api/grow_diary/symptoms/export/$it" }
        if (resolved == null || resolved !in approved) {
            throw ApiException("not_found", "This demo export does not exist.")
        }
        // Built under the lock as one JSON object per line: live symptom rows, limited to verified
        // ones when the path ends in -verified.zip.
        val dataset = synchronized(lock) {
            symptoms.values
                .filter {
                    it.optLong("deleted_ts") == 0L &&
                        (!path.endsWith("-verified.zip") || it.optBoolean("verified"))
                }
                .joinToString("\n") { it.toString() }
        }
        val zipBytes = ByteArrayOutputStream()
        // The zip holds dataset.jsonl and a README; use closes the zip stream, writing its central
        // directory before the bytes are taken.
        ZipOutputStream(zipBytes).use { zip ->
            zip.putNextEntry(ZipEntry("dataset.jsonl"))
            zip.write(dataset.toByteArray(Charsets.UTF_8))
            zip.closeEntry()
            zip.putNextEntry(ZipEntry("README.txt"))
            zip.write(
                "CalreNia offline demonstration dataset. These are sample labels, not diagnostic evidence. No photographic files are included."
                    .toByteArray(Charsets.UTF_8),
            )
            zip.closeEntry()
        }
        val bytes = zipBytes.toByteArray()
        output.write(bytes)
        output.flush()
        return bytes.size.toLong()
    }

    /**
     * Returns a demo-scheme address built from the id.
     */
    override suspend fun mediaUrl(id: String, size: String): String = "demo://$id"

    /**
     * The same 12,000-character limit stream enforces.
     */
    override val maxMessageChars: Int
        get() = 12000

    /**
     * The same 16 MiB total that upload enforces.
     */
    override val uploadLimitMb: Int
        get() = 16

    /**
     * Cancels every coroutine on the scope, forgets turns, callbacks and uploads, and resets the
     * session; the seeded and created records stay in memory.
     */
    override fun close() {
        scope.cancel()
        synchronized(lock) {
            streams.clear()
            activeTurns.clear()
            callbacks.clear()
            // Uploaded demo files do not outlive the session.
            media.clear()
        }
        // Observers of session see the reset last.
        _session.value = Session()
    }

    private fun deliverEntities(
        onEvent: (JSONObject) -> Unit,
    ) {
        // Emits one snapshot event: every demo entity under "a", in the subscribe_entities form.
        val added = JSONObject()
        // Each entry maps s, a, lc and lu to state, copied attributes, last changed and last
        // updated; c is always an empty object.
        _entities.value.values.forEach { added.put(it.entityId, obj("s" to it.state, "a" to copy(it.attributes), "lc" to it.lastChanged, "lu" to it.lastUpdated)) }
        onEvent(
            obj(
                "a" to added,
                "c" to JSONObject(),
            ),
        )
    }

    /**
     * DEMO_URL seeds the session's server URL; DEMO_EFFORTS feeds config/set_ai and
     * assistantConfig.
     */
    private companion object {
        /** The demo's server origin; media and export links are built on it. */
        const val DEMO_URL = "https://demo.grower.example"

        /** The reasoning efforts config/set_ai accepts; the first, "auto", is not a model effort. */
        val DEMO_EFFORTS = listOf("auto", "minimal", "low", "medium", "high")
    }
}
