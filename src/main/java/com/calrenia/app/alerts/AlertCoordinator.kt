/*
 * Turns connection callbacks (entities, projection, pushes, diary events, ready and disconnect)
 * into alert posts and clears through an engine whose state is persisted after each change. One
 * lock guards all mutable state. Network reads run outside it, and each result is dropped unless
 * the requester that issued it is still current. Rule evaluation waits until both entities and a
 * projection have been reported, then arms a timer for the next check or retry. A ready connection
 * with the diary available runs catch-up, staged-change and review reads, then starts a periodic
 * catch-up loop that disconnect cancels.
 */
package com.calrenia.app.alerts

import com.calrenia.app.data.ApiException
import com.calrenia.app.data.EntityState
import java.security.NoSuchAlgorithmException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Decides what to post, clear, persist, or fetch from the facts a connection
 * supplies.
 */
class AlertCoordinator(
    private val sink: AlertSink,
    private val store: AlertStateStore,
    private val scope: CoroutineScope,
    private val webhook: () -> String? = { null },
    private val onStatusChange: (AlertConnectionStatus) -> Unit = {},
    private val onPushChannelChange: (PushChannelState) -> Unit = {},
    private val onConnected: (Long) -> Unit = {},
    private val clock: () -> Long = System::currentTimeMillis,
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val urgentReadDelayMs: Long = URGENT_TS_READ_DELAY_MS,
    private val turnCatchUpDelayMs: Long = TURN_CATCHUP_DELAY_MS,
    private val reviewReadDelayMs: Long = REVIEW_READ_DELAY_MS,
) : AlertConnection.Listener {
    private val lock = Object()
    // If loading the stored engine throws, null is passed to fromJson instead of failing
    // construction.
    private val engine = AlertEngine.fromJson(runCatching { store.loadEngine() }.getOrNull())
    private var requester: AlertRequester? = null
    // Last engine JSON written to the store, so save() can skip unchanged states; it starts null,
    // so the first save always writes.
    private var savedState: String? = null

    private var entities: Map<String, EntityState> = emptyMap()
    private var projection: ClimateProjection? = null
    private var entitiesReady = false
    private var projectionReady = false

    private var urgentReadJob: Job? = null
    private var timer: Job? = null
    // Epoch millis at which the evaluation timer fires, or 0 when no timer is armed; tick()
    // compares it against the clock.
    private var timerDueMs = 0L
    private var reviewReadJob: Job? = null
    private var periodicJob: Job? = null
    // Zero means no loop is waiting, which the 1..now range check in tick() excludes.
    private var periodicDueMs = 0L
    // A fresh deferred is created each loop iteration; completing it ends that iteration's wait
    // early.
    private var periodicWake: CompletableDeferred<Unit>? = null

    /** Whether the diary reads run when a connection becomes ready. */
    private var diaryAvailable = false
    /** Whether the push channel is currently active. */
    private var pushActive = false

    override fun onStatus(status: AlertConnectionStatus) {
        // onConnected gets the clock time before the status listener hears the change.
        if (status == AlertConnectionStatus.Connected) onConnected(clock())
        onStatusChange(status)
    }

    override suspend fun subscribedEntityIds(): List<String> =
        AlertRules.subscribedEntityIds()

    override fun webhookId(): String? = webhook()

    // The map is replaced wholesale, and nothing is evaluated until a projection has also been
    // reported.
    override fun onEntities(entities: Map<String, EntityState>) = synchronized(lock) {
        this.entities = entities
        entitiesReady = true
        evaluateLocked()
    }

    // A null projection still counts as ready; evaluateLocked then holds climate rules back.
    override fun onProjection(projection: ClimateProjection?) = synchronized(lock) {
        this.projection = projection
        projectionReady = true
        evaluateLocked()
    }

    override fun onDiaryAvailable(available: Boolean) = synchronized(lock) {
        diaryAvailable = available
    }

    override fun onPushChannel(state: PushChannelState) {
        // Only the flag is set under the lock; the listener runs outside it.
        synchronized(lock) { pushActive = state == PushChannelState.Active }
        onPushChannelChange(state)
    }

    /** Wake compensation for a sleep/freeze that delayed the timer past its deadline. */
    fun tick() = synchronized(lock) {
        val now = clock()
        // A timer that is still active but already due means the device slept through it.
        // evaluateLocked runs now and re-arms the timer itself.
        if (timer?.isActive == true && now >= timerDueMs) evaluateLocked()
        if (periodicJob?.isActive == true && periodicDueMs in 1..now) {
            // Wake the periodic catch-up loop so it runs its read now.
            periodicWake?.complete(Unit)
        }
    }

    override fun onDisconnected() = synchronized(lock) {
        // Readiness must be rebuilt by fresh entity and projection reports. Nulling the requester
        // makes isCurrentLocked false, so results of reads still in flight are discarded.
        entitiesReady = false
        projectionReady = false
        projection = null
        requester = null
        pushActive = false
        timer?.cancel(); timer = null
        urgentReadJob?.cancel(); urgentReadJob = null
        periodicJob?.cancel(); periodicJob = null
        periodicDueMs = 0L
        periodicWake = null
        reviewReadJob?.cancel(); reviewReadJob = null
    }

    @Throws(NoSuchAlgorithmException::class)
    override fun onPush(event: JSONObject) {
        // Events PushAlerts cannot parse are ignored.
        val alert = PushAlerts.parse(event) ?: return
        synchronized(lock) {
            apply(engine.push(alert, clock()))
            save()
        }
        // The live path can carry an urgent conversation; read config/get_ai for
        // its authoritative second at bell time to suppress a late catch-up.
        if (alert.isAssistantUrgent) {
            // catchUp later compares the urgent second it reads against this arrival time to
            // decide whether the live push already covered it.
            synchronized(lock) { store.lastUrgentPushMs = clock() }
            val connection = currentRequester() ?: return
            scope.launch {
                delay(urgentReadDelayMs)
                val ts = readUrgentTs(connection) ?: return@launch
                synchronized(lock) {
                    // lastUrgentTs only moves forward, and only for the connection still current.
                    if (isCurrentLocked(connection) && ts > store.lastUrgentTs) {
                        store.lastUrgentTs = ts
                    }
                }
            }
        }
    }

    override fun onDiaryEvent(event: JSONObject) {
        DiaryAlerts.parse(event)?.let { parsed ->
            synchronized(lock) {
                apply(engine.event(parsed.rule, parsed.dedupeKey, parsed.alert, clock()))
                save()
            }
        }

        if (DiaryAlerts.touchesChanges(event)) {
            // Passing true means new staged changes are posted once the engine has baselined
            // changes.
            scope.launch { readStagedChanges(true) }
        }
        if (DiaryAlerts.touchesEvents(event)) {
            scheduleReviewRead()
        }
        if (DiaryAlerts.isTurnEnd(event)) scheduleCatchUp()
    }

    /**
     * Schedules a delayed catch-up read after a turn ends. Skipped while the
     * push channel is active, and a burst is coalesced into a single read.
     */
    private fun scheduleCatchUp() {
        synchronized(lock) {
            val connection = requester?.takeIf { isCurrentLocked(it) } ?: return
            if (pushActive) return
            // The check shares urgentReadJob with no other caller, so any turn ends during the
            // delay are absorbed by the catch-up already pending.
            if (urgentReadJob?.isActive == true) return
            urgentReadJob = scope.launch {
                delay(turnCatchUpDelayMs)
                catchUp(connection)
            }
        }
    }

    private fun scheduleReviewRead() {
        synchronized(lock) {
            val connection = requester?.takeIf { isCurrentLocked(it) } ?: return
            if (reviewReadJob?.isActive == true) return
            reviewReadJob = scope.launch {
                delay(reviewReadDelayMs)
                readReview(announce = true, connection = connection)
            }
        }
    }

    // Identity comparison: a requester replaced by a newer one is stale even if it still reports
    // itself current.
    private fun isCurrentLocked(connection: AlertRequester): Boolean =
        requester === connection && connection.isCurrent()

    private fun currentRequester(): AlertRequester? = synchronized(lock) {
        requester?.takeIf { isCurrentLocked(it) }
    }

    override suspend fun onReady(requester: AlertRequester) {
        currentCoroutineContext().ensureActive()
        val shouldRead = synchronized(lock) {
            // A requester that is no longer current is not adopted, and diaryAvailable is sampled
            // under the same lock.
            if (!requester.isCurrent()) return
            this.requester = requester
            diaryAvailable
        }
        if (!shouldRead) return
        catchUp(requester)
        // The first staged-change read runs with announce false, so existing changes are marked
        // seen rather than posted.
        if (!synchronized(lock) { engine.changesBaselined }) readStagedChanges(false, requester)
        // Until the review is baselined, readReview marks the finding seen instead of posting it.
        readReview(announce = true, connection = requester)
        synchronized(lock) {
            if (!isCurrentLocked(requester)) return
            // A fresh ready connection replaces the loop; the old one dies with it.
            periodicJob?.cancel()
            periodicJob = scope.launch {
                while (true) {
                    val wake = CompletableDeferred<Unit>()
                    synchronized(lock) {
                        // The loop ends on its own once this requester stops being current.
                        if (!isCurrentLocked(requester)) return@launch
                        periodicDueMs = clock() + PERIODIC_CATCHUP_MS
                        periodicWake = wake
                    }
                    // Either the period elapses or tick() completes the wake early.
                    withTimeoutOrNull(PERIODIC_CATCHUP_MS) { wake.await() }
                    catchUp(requester)
                }
            }
        }
    }

    /**
     * Compares the assistant's last urgent notification second against the
     * stored one and posts a card for an urgent alert that no live push
     * delivered.
     */
    private suspend fun catchUp(connection: AlertRequester) {
        val ts = readUrgentTs(connection) ?: return
        synchronized(lock) {
            if (!isCurrentLocked(connection)) return
            val last = store.lastUrgentTs
            // The maximum is stored before any early return, so the first read still records a
            // baseline.
            store.lastUrgentTs = maxOf(ts, last)
            // If last is 1000 and ts is also 1000, nothing new happened and no card is posted.
            if (last < 0L || ts <= last) return // first run only baselines
            // A live urgent push close to this second already delivered it.
            val livePush = store.lastUrgentPushMs
            // ts is in seconds and the push time in millis. For example, ts 1_700_000_000 against
            // a push at 1_700_000_300_000 differs by 300_000 ms, which is within 600_000, so no
            // card is posted.
            if (livePush > 0 && kotlin.math.abs(ts * 1000 - livePush) <= LIVE_PUSH_MATCH_MS) return
            val stamp = DateTimeFormatter.ofPattern("HH:mm").withZone(zone)
                .format(Instant.ofEpochSecond(ts))
            // A second more than 30 minutes old produces an Info card; a newer one produces an
            // Urgent card.
            val severity =
                if (clock() - ts * 1000 > RECENT_URGENT_MS) AlertSeverity.Info
                else AlertSeverity.Urgent
            apply(
                engine.event(
                    "catchup:urgent",
                    "urgent:$ts",
                    Alert(
                        "catchup:urgent", severity,
                        "Urgent check ran at $stamp",
                        "The assistant sent an urgent alert that did not reach this phone. Open the assistant to read it.",
                        AlertTarget.Assistant,
                    ),
                    clock(),
                )
            )
            save()
        }
    }

    private suspend fun readUrgentTs(connection: AlertRequester): Long? {
        currentCoroutineContext().ensureActive()
        if (synchronized(lock) { !isCurrentLocked(connection) }) return null
        val result = try {
            // The slow variant of the request is used for this config read.
            connection.requestSlow("grow_diary/config/get_ai", JSONObject().put("data", JSONObject()))
        } catch (_: ApiException) {
            return null
        }
        // A non-object result yields null. A missing review object or timestamp yields 0, which
        // catchUp treats as an ordinary second.
        val json = result as? JSONObject ?: return null
        return json.optJSONObject("review")
            ?.optLong("last_notification_ts", 0L)
            ?: 0L
    }

    private suspend fun readReview(
        announce: Boolean,
        connection: AlertRequester? = currentRequester(),
    ) {
        connection ?: return
        currentCoroutineContext().ensureActive()
        if (synchronized(lock) { !isCurrentLocked(connection) }) return
        val result = try {
            connection.request("grow_diary/review/status", JSONObject().put("data", JSONObject()))
        } catch (_: ApiException) {
            return
        }
        val alert = DiaryAlerts.reviewFinding(result)
        synchronized(lock) {
            if (!isCurrentLocked(connection)) return
            // Before the review is baselined, even an announcing read only records the finding as
            // seen, or records nothing if there is none.
            if (announce && engine.reviewBaselined) {
                alert?.let { apply(engine.event(it.rule, it.dedupeKey, it.alert, clock())) }
            } else {
                engine.markReviewSeen(listOfNotNull(alert?.dedupeKey), clock())
            }
            save()
        }
    }

    private suspend fun readStagedChanges(
        announce: Boolean,
        connection: AlertRequester? = currentRequester(),
    ) {
        connection ?: return
        currentCoroutineContext().ensureActive()
        if (synchronized(lock) { !isCurrentLocked(connection) }) return
        val result = try {
            connection.request(
                "grow_diary/changes/list",
                JSONObject().put("data", JSONObject().put("status", "staged").put("limit", 20)),
            )
        } catch (_: ApiException) {
            return
        }
        val changes = DiaryAlerts.stagedChanges(result)
        synchronized(lock) {
            if (!isCurrentLocked(connection)) return
            if (announce && engine.changesBaselined) {
                changes.forEach {
                    apply(engine.event(it.rule, it.dedupeKey, it.alert, clock()))
                }
            } else {
                engine.markSeen(changes.map { it.dedupeKey }, clock())
            }
            save()
        }
    }

    private fun evaluateLocked() {
        // Both flags are set only by onEntities and onProjection and cleared by onDisconnected.
        if (!entitiesReady || !projectionReady) return
        val now = clock()
        // Without a projection, climate rules are held back along with the
        // pending ones.
        val projection = this.projection
        val evaluation = AlertRules.evaluate(entities, projection ?: ClimateProjection.UNKNOWN, now)
        val resolveDaylight: (String) -> Boolean =
            if (projection == null) { rule -> AlertRules.isClimateRule(rule) || rule in evaluation.pending }
            else { rule -> rule in evaluation.pending }
        // The last argument tells the engine whether a real projection backed this evaluation.
        apply(engine.evaluate(evaluation.conditions, now, resolveDaylight, projection != null))
        save()

        timer?.cancel()
        // The timer targets the earlier of the next rule check and the engine's next retry,
        // computed with the same predicate. With neither, no timer is armed and timerDueMs becomes
        // 0.
        val next = listOfNotNull(evaluation.nextCheckMs, engine.nextRetryMs(resolveDaylight)).minOrNull()
        timerDueMs = next ?: 0L
        timer = next?.let { dueAt ->
            scope.launch {
                // The one-second floor means a due time already past re-evaluates after a second
                // instead of immediately looping.
                delay((dueAt - clock()).coerceAtLeast(1_000L))
                // The timer re-enters under the lock, and evaluateLocked arms the next timer.
                synchronized(lock) { evaluateLocked() }
            }
        }
    }

    // Every shown call site invokes this while holding the lock, so sink calls happen in engine
    // order.
    private fun apply(outputs: List<AlertOutput>) {
        outputs.forEach {
            when (it) {
                is AlertOutput.Post -> sink.post(it.alert)
                is AlertOutput.Clear -> sink.clear(it.id)
            }
        }
    }

    private fun save() {
        val json = engine.toJson()
        val rendered = json.toString()
        // Comparing rendered strings avoids rewriting the store when evaluation changed nothing.
        if (rendered == savedState) return
        savedState = rendered
        // A store failure is swallowed. savedState is already updated, so that same state is not
        // written again until it changes.
        runCatching { store.saveEngine(json) }
    }

    companion object {
        // A catch-up for an urgent turn younger than this is posted as urgent.
        const val RECENT_URGENT_MS = 30 * 60 * 1000L
        // A live urgent push within this window of the turn counts as delivered.
        const val LIVE_PUSH_MATCH_MS = 10 * 60 * 1000L
        // Cadence of the catch-up loop while connected.
        const val PERIODIC_CATCHUP_MS = 30 * 60 * 1000L
        /**
         * Default wait after a live urgent push before reading its authoritative second.
         */
        const val URGENT_TS_READ_DELAY_MS = 60_000L
        /**
         * Default wait after a turn ends before the catch-up read.
         */
        const val TURN_CATCHUP_DELAY_MS = 30_000L
        /**
         * Default wait after an event change before re-reading review status.
         */
        const val REVIEW_READ_DELAY_MS = 20_000L
    }
}
