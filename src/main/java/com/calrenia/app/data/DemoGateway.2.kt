package com.calrenia.app.data

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

// This file holds one section of the DemoGateway class: its constructor, which fills the
// offline demo with subjects, events, notes, conversations, jobs and candidates.
// Members used here and declared in other sections:
//   private val now: Long
//   fun obj(vararg values: Pair<String, Any?>): JSONObject
//   private fun copy(value: JSONObject): JSONObject
//   private fun id(): String
//   private fun seedCandidate(gateway: DemoGateway, candidateId: String, title: String, status: String, reason: String, file: String, age: Long, decidedAge: Long? = null)
//   private fun setScheduleWhen(row: JSONObject, whenData: JSONObject)
//   private fun localTime(ts: Long): String
//   private fun loadEntities(): Map<String, EntityState>
class DemoGateway(
    private val callbackDispatcher: CoroutineDispatcher,
    private val resources: DemoResources,
) : Gateway {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others started in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _session = MutableStateFlow(Session(
        phase = Phase.CONNECTED,
        extensionBase = "https://demo.example",
        extensionVersion = "3.3.2 · demo",
        displayName = "Demo gardener",
        loggedIn = true,
        aiAvailable = true,
        haReachable = true,
        haSyncEnabled = true,
        serverVersion = "2026.10.0",
    ))
    override val session: StateFlow<Session> = _session.asStateFlow()
    /**
     * With 64 extra buffer slots, tryEmit can succeed without suspending while slow collectors
     * catch up. With replay at zero, anything emitted while nobody collects is lost.
     */
    private val _changes = MutableSharedFlow<JSONObject>(extraBufferCapacity = 64)
    override val changes: SharedFlow<JSONObject> = _changes.asSharedFlow()
    /**
     * Property initializers run in declaration order, so loadEntities() runs before lock, sequence
     * and every map below are set. It must not touch them.
     */
    private val _entities = MutableStateFlow<Map<String, EntityState>>(loadEntities())
    override val entities: StateFlow<Map<String, EntityState>> = _entities.asStateFlow()
    private val lock = Any()
    private val sequence = AtomicInteger(1)
    private val subjects = linkedMapOf<String, JSONObject>()
    private val events = linkedMapOf<String, JSONObject>()
    private val notes = linkedMapOf<String, JSONObject>()
    private val strains = linkedMapOf<String, JSONObject>()
    private val memories = linkedMapOf<String, JSONObject>()
    private val symptoms = linkedMapOf<String, JSONObject>()
    private val photos = linkedMapOf<String, JSONObject>()
    private val media = linkedMapOf<String, ByteArray>()
    private val conversations = linkedMapOf<String, JSONObject>()
    private val messages = linkedMapOf<String, MutableList<JSONObject>>()
    private val changesets = linkedMapOf<String, JSONObject>()
    private val requests = linkedMapOf<String, JSONObject>()
    private val schedules = linkedMapOf<String, JSONObject>()
    private val placements = mutableListOf<JSONObject>()
    private val jobs = linkedMapOf<String, JSONObject>()
    private val candidates = linkedMapOf<String, JSONObject>()
    private val streams = mutableMapOf<Int, Job?>()
    private val activeTurns = mutableMapOf<String, Int>()
    private val callbacks = mutableMapOf<Int, (JSONObject) -> Unit>()
    private val permanentGrants = mutableSetOf<String>()
    private var reasoningEffort = "auto"
    private var reviewInterval = 360
    private var reviewPrompt = "Review the garden's recent observations and climate. Suggest careful next steps."

    /**
     * This block runs after all property initializers above it, so every map exists here.
     * Timestamps are in seconds: 86400 is one day, so 40 * 86400 = 3,456,000 s before now.
     */
    init {
        subjects["zone-veg"] = obj("id" to "zone-veg", "kind" to "zone", "name" to "Garden room", "attrs" to obj("stage" to "Vegetative", "location" to "Indoor garden"), "created_ts" to now - 40 * 86400)
        subjects["s-aurora"] = obj("id" to "s-aurora", "kind" to "plant", "name" to "Aurora", "strain" to "Sweet basil", "attrs" to obj("stage" to "Vegetative", "sown" to "2026-08-30", "pot" to "7 L fabric pot", "medium" to "Organic soil", "day" to 35), "created_ts" to now - 35 * 86400)
        subjects["s-basil"] = obj("id" to "s-basil", "kind" to "plant", "name" to "Sol", "strain" to "Cherry tomato", "attrs" to obj("stage" to "Flowering", "pot" to "11 L fabric pot", "medium" to "Coco / perlite", "day" to 49), "created_ts" to now - 49 * 86400)
        subjects["s-mint"] = obj("id" to "s-mint", "kind" to "plant", "name" to "Juniper", "strain" to "Spearmint", "attrs" to obj("stage" to "Vegetative", "pot" to "3 L terracotta", "medium" to "Organic soil", "day" to 21), "created_ts" to now - 21 * 86400)
        // Every plant shares one placement start, 14 days back. JSONObject.NULL keeps "end_ts"
        // present as a JSON null; putting a Kotlin null into a JSONObject removes the key instead.
        listOf("s-aurora", "s-basil", "s-mint").forEach { subject ->
            placements += obj("id" to id(), "subject_id" to subject, "target_id" to "zone-veg", "relation" to "in_zone", "start_ts" to now - 14 * 86400, "end_ts" to JSONObject.NULL)
        }
        events["e-water"] = obj("id" to "e-water", "type" to "care", "subtype" to "watering", "title" to "A fresh start this morning", "body" to "Watered Aurora with 400 ml. The top layer was dry; leaves look upright and healthy.", "ts" to now - 3600, "subject_ids" to JSONArray(listOf("s-aurora")), "attachments" to JSONArray(), "env" to obj("temperature" to 24.6, "humidity" to 62))
        events["e-growth"] = obj("id" to "e-growth", "type" to "observation", "title" to "New growth on Sol", "body" to "Two new flower clusters appeared. Stem is strong and the canopy is filling out evenly.", "ts" to now - 86400, "subject_ids" to JSONArray(listOf("s-basil")), "attachments" to JSONArray())
        events["e-mint"] = obj("id" to "e-mint", "type" to "training", "title" to "A little room to grow", "body" to "Pinched the tips on Juniper to encourage branching. Saved the fresh mint for tea.", "ts" to now - 2 * 86400, "subject_ids" to JSONArray(listOf("s-mint")), "attachments" to JSONArray())
        // The event stays in the map; "deleted_ts" (one day ago, six days after its ts) is what
        // marks it as deleted.
        events["e-deleted"] = obj("id" to "e-deleted", "type" to "note", "title" to "Earlier potting note", "body" to "Moved Aurora to her final pot. This example can be restored from Deleted.", "ts" to now - 7 * 86400, "deleted_ts" to now - 86400, "subject_ids" to JSONArray(listOf("s-aurora")), "attachments" to JSONArray())
        // getValue throws on an unknown key, so this loop must stay after the subjects are seeded.
        // 86400L makes days * 86400 Long arithmetic; in Int, the product would overflow past about
        // 24,855 days.
        listOf(Triple("phase-aurora-veg", "s-aurora", 28), Triple("phase-sol-veg", "s-basil", 40), Triple("phase-juniper-veg", "s-mint", 21)).forEach { (eventId, subject, days) ->
            events[eventId] = obj("id" to eventId, "type" to "lifecycle", "subtype" to "vegetative", "status" to "confirmed", "title" to "Vegetation recorded for ${subjects.getValue(subject).optString("name")}", "body" to "An explicit stage record for this plant's growth history.", "ts" to now - days * 86400L, "subject_ids" to JSONArray(listOf(subject)), "attachments" to JSONArray())
        }
        events["phase-sol-bloom"] = obj("id" to "phase-sol-bloom", "type" to "lifecycle", "subtype" to "bloom", "status" to "confirmed", "title" to "Sol enters bloom", "body" to "Recorded transition to the reproductive stage.", "ts" to now - 2 * 86400L, "subject_ids" to JSONArray(listOf("s-basil")), "attachments" to JSONArray())
        photos["photo-aurora"] = obj("id" to "photo-aurora", "attachment_id" to "photo-aurora", "event_id" to "e-water", "kind" to "photo", "name" to "Aurora's fresh leaves.jpg", "mime" to "image/jpeg", "bytes" to 0, "bytes_" to 0, "has_original" to false, "subject_ids" to JSONArray(listOf("s-aurora")), "event_title" to "A fresh start this morning")
        // Runs after the photo is stored, since getValue throws if "photo-aurora" is absent.
        // "e-water" is inserted above, so the safe call never short-circuits here.
        events["e-water"]?.getJSONArray("attachments")?.put(copy(photos.getValue("photo-aurora")))
        notes["k-watering"] = obj("id" to "k-watering", "title" to "Read the pot, then water", "body" to "Lift the pot before watering. A lighter pot and a dry top layer are useful signals. Check the root zone too: a dry surface alone does not tell the full story. Record how much you add and watch the plant's response.", "tags" to JSONArray(listOf("watering", "basics")), "source_type" to "user", "created_ts" to now - 4 * 86400)
        notes["k-climate"] = obj("id" to "k-climate", "title" to "Understanding VPD", "body" to "Vapour pressure deficit describes the drying power of the air. Temperature and relative humidity work together; use a trend alongside leaf posture and growth rather than treating one reading as a diagnosis.", "tags" to JSONArray(listOf("climate", "reference")), "source_type" to "user", "created_ts" to now - 6 * 86400)
        strains["Sweet basil"] = obj("name" to "Sweet basil", "kind" to "herb", "breeder" to "Garden collection", "notes" to "Aromatic, broad green leaves. Pinch growing tips for a fuller plant.")
        strains["Cherry tomato"] = obj("name" to "Cherry tomato", "kind" to "vegetable", "flower_days_min" to 45, "flower_days_max" to 65, "notes" to "Compact indoor variety. Keep moisture consistent during fruit development.")
        memories["m-aurora"] = obj("id" to "m-aurora", "scope" to "subject", "scope_key" to "s-aurora", "kind" to "preference", "body" to "Aurora prefers smaller, regular waterings. Last repotted into organic soil.", "created_ts" to now - 5 * 86400)
        symptoms["sy-demo"] = obj("id" to "sy-demo", "category" to "nutrient_deficiency", "category_name" to "Nutrient deficiency", "label" to "nitrogen", "label_name" to "Nitrogen", "notes" to "Illustrative record: compare age, watering and nutrition before deciding on a cause.", "verified" to true, "source" to "user", "created_ts" to now - 86400)
        // "message_count", "last_message_ts", "last_message_preview" and "last_message_role"
        // describe the two entries in messages["c-demo"] and have to be edited together with them.
        conversations["c-demo"] = obj("id" to "c-demo", "title" to "A morning in the garden", "started_ts" to now - 7200, "last_message_ts" to now - 7100, "last_message_preview" to "The garden looks settled. Keep an eye on Aurora's pot weight.", "last_message_role" to "assistant", "message_count" to 2, "origin" to "user", "running" to false)
        messages["c-demo"] = mutableListOf(
            obj("id" to "msg-user", "role" to "user", "content" to "How is the garden doing?", "ts" to now - 7200),
            obj("id" to "msg-assistant", "role" to "assistant", "content" to "The garden looks settled. Aurora has fresh growth and the climate is close to its target. Keep an eye on pot weight before the next watering.\n\nThis is a sample conversation in the offline demo.", "ts" to now - 7100, "turn_status" to "complete", "context_package" to obj("effort" to "low")),
        )
        // Both "conversation_id" and "message_id" point at the seeded conversation and its
        // assistant reply. "before" is JSON null because the single change creates "e-proposed".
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
        // Both "conversation_id" and "message_id" refer to the same assistant message as the
        // changeset above.
        requests["request-demo"] = obj(
            "id" to "request-demo",
            "conversation_id" to "c-demo",
            "message_id" to "msg-assistant",
            "entity_ids" to JSONArray(listOf("sensor.garden_soil_moisture")),
            "reason" to "Compare the moisture trend with your watering notes.",
            "status" to "pending",
            "created_ts" to now - 7000,
        )
        // "next_run_local" is eight hours ahead of now (28,800 s).
        schedules["schedule-demo"] = obj("id" to "schedule-demo", "title" to "Evening garden check", "instruction" to "Summarize the day's observations and mention anything that needs attention.", "when" to obj("daily_at" to "19:00"), "kind" to "daily", "daily_time" to "19:00", "enabled" to true, "notify" to true, "next_run_local" to localTime(now + 8 * 3600), "created_ts" to now - 86400)
        // getValue needs the row inserted on the previous line. The same "when" object is passed
        // again so the row is set through setScheduleWhen.
        setScheduleWhen(schedules.getValue("schedule-demo"), obj("daily_at" to "19:00"))
        // There are two pending steps, matching "total_steps". Only step 2 is flagged "physical".
        // "current_step" is JSON null while the job is still proposed.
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
        // Receives `this` while the constructor is still running; the maps above are already
        // initialized at this point. Ages are seconds before now: 1800 = 30 min, 900 = 15 min.
        seedCandidate(this, "assistant-vpd-band", "Widen the bloom VPD band to 1.2–1.5 kPa", "proposed", "", "config_sections/climate.yaml", 1800)
        seedCandidate(this, "assistant-night-dim", "Dim the lights by 10 % in the last bloom week", "proposed", "", "config_sections/lights.yaml", 900)
        // This is the only candidate with a non-empty reason, paired with the "stale" status. Its
        // age of 7200 is two hours.
        seedCandidate(this, "assistant-light-window", "Shift the veg light window by 30 minutes", "stale", "Based on an outdated state", "config_sections/lights.yaml", 7200)
        // Created 172,800 s (two days) ago and decided 169,200 s ago, which is 3,600 s (one hour)
        // after creation.
        seedCandidate(this, "assistant-fan-curve", "Slow the exhaust fan curve at night", "kept", "", "config_sections/fans.yaml", 172800, 169200)
    }
}
