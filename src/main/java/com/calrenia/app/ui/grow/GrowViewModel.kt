package com.calrenia.app.ui.grow

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.calrenia.app.data.ApiException
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.HistoryPoint
import com.calrenia.app.data.Phase
import com.calrenia.app.data.Session
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * Brain of the "Grow" tab: pending edits overlaid on live entities, gated writes, chart fetching
 * for the active stage (climate + power), switch history cards and a dedicated indicator fetch
 * loop fed by [IndicatorSource].
 *
 * [resetForNewSession] reinitializes [pending]/[ui] plus every chart job when the session changes.
 *
 * @param gateway entity map, history and the write channel (writes go through [writeGateway]).
 */
class GrowViewModel(
    internal val gateway: Gateway,
    // Defaults to `viewModelScope`.
    scope: CoroutineScope? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val indicatorSource: IndicatorSource = HttpIndicatorSource(),
    private val computeDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : ViewModel() {

    private val scope: CoroutineScope = scope ?: viewModelScope

    // Same gateway, but every service call is refused while writes aren't allowed.
    private val writeGateway = object : Gateway by gateway {
        override suspend fun callService(domain: String, service: String, entityId: String, data: JSONObject): JSONObject {
            val session = gateway.session.value
            // The session is read at call time, so a write launched earlier is refused if writes
            // were revoked since.
            if (!session.growWritesAllowed) {
                throw ApiException(
                    "unavailable",
                    if (session.reopening) "Refreshing values…" else "Home Assistant disconnected",
                )
            }
            return gateway.callService(domain, service, entityId, data)
        }
    }

    // Entities are read through a lambda, so the store always sees the current map.
    val pending = PendingStore({ gateway.entities.value }, clock)

    private val ui = MutableStateFlow(GrowUiState())
    private val now = MutableStateFlow(clock())
    private var climateJob: Job? = null
    private var powerJob: Job? = null
    private val switchJobs = HashMap<String, Job>()

    /**
     * Derived screen state: recomputed off the main thread whenever the entity map, the pending
     * overlay, the applying flag, [ui] or [now] change. While collected, it also runs the tick,
     * chart and indicator loops.
     */
    val state: StateFlow<GrowState> = channelFlow {
        // These loops live inside the channelFlow, so they start and stop with its collection
        // rather than with the view model.
        launch { tickLoop() }
        launch { chartLoop() }
        launch { indicatorLoop() }
        // Pruning also runs on every entity update, not only on the one-second tick.
        launch { EntityPruneLoop(this@GrowViewModel).run() }
        combine(
            gateway.entities,
            pending.changes,
            pending.applying,
            ui,
            now,
            GrowStateDeriver(Ref.ObjectRef()),
        ).flowOn(computeDispatcher).collect(ChannelStateCollector(this))
    }.stateIn(
        this.scope,
        SharingStarted.WhileSubscribed(5_000L),
        GrowModel.derive(gateway.entities.value, emptyMap(), false, clock(), GrowUiState()),
    )

    init {
        watchSession()
    }

    private fun watchSession() {
        scope.launch {
            // Another server or a switch into/out of demo mode starts from a clean slate; the
            // transition into online (or a new endpoint while online) refetches charts and indicators.
            gateway.session.collect(WatchSessionCollector<Session>(Ref.ObjectRef(), this@GrowViewModel, this))
        }
    }

    /** Online means CONNECTED, or the demo mode. */
    internal fun isOnline(session: Session): Boolean =
        session.isDemo || session.phase == Phase.CONNECTED

    internal fun resetForNewSession() {
        climateJob?.cancel()
        powerJob?.cancel()
        switchJobs.values.forEach { it.cancel() }
        switchJobs.clear()
        pending.clear()
        // Everything else returns to defaults, including ranges, collapsed cards, indicators,
        // messages and open switch histories.
        ui.update { GrowUiState(stage = it.stage) } // keep the foreground stage
    }

    // --- Lifecycle: each launch owns its loop and is cancelled with the collection. ---
    internal suspend fun tickLoop() {
        while (coroutineContext.isActive) {
            now.value = clock()
            pending.prune()
            // The delay follows the work, so the first tick runs as soon as collection starts.
            kotlinx.coroutines.delay(TICK_MS)
        }
    }

    internal suspend fun chartLoop() {
        while (coroutineContext.isActive) {
            refreshCharts()
            kotlinx.coroutines.delay(CHART_REFRESH_MS)
        }
    }

    internal suspend fun indicatorLoop() {
        while (coroutineContext.isActive) {
            loadIndicators()
            kotlinx.coroutines.delay(INDICATOR_REFRESH_MS)
        }
    }

    // --- Staging actions (delegate to the shared store). ---
    fun toggle(entityId: String) {
        pending.stageToggle(entityId)
    }

    fun step(entityId: String, direction: Int) {
        val meta = GrowConfig.numMeta(entityId, pending.effective())
        // Any non-negative direction, including zero, steps up by one.
        pending.stepNumber(meta, if (direction < 0) -1 else 1)
    }

    fun setTime(entityId: String, hour: Int, minute: Int) = pending.stageTime(entityId, GrowFormat.hhmm(hour, minute))

    /** Apply button. Writes must be allowed both when pressed and when the launched apply runs,
     *  since the session can change in between. */
    fun apply() {
        if (!gateway.session.value.growWritesAllowed) return
        scope.launch {
            if (!gateway.session.value.growWritesAllowed) return@launch
            pending.applyChanges(writeGateway)
            refreshCharts()
        }
    }

    fun discard() {
        pending.discard()
        refreshCharts()
    }

    fun setMuteDuration(direction: Int) {
        if (!gateway.session.value.growWritesAllowed) return // gated like apply()
        // As in step(), zero counts as an upward press.
        val next = GrowModel.nextMuteDuration(pending.effective(), if (direction < 0) -1 else 1)
        // Record the override before the request, stamped with the moment it was set. When the
        // request fails, clear only this exact override — never a newer press's value.
        val stamp = clock()
        ui.update { it.copy(muteDurationOverride = next, muteDurationOverrideAt = stamp) }
        // Moving now to the stamp keeps the derived state's clock at least as late as the override
        // it is about to show.
        now.value = stamp
        scope.launch {
            try {
                writeGateway.callService(
                    "input_number", "set_value", "input_number.brummer_mute_duration_min",
                    JSONObject().put("value", next),
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled scope is not reported as a failed
                // request and never clears the override.
                throw e
            } catch (e: Exception) {
                ui.update {
                    it.copy(
                        muteDurationOverride = if (it.muteDurationOverrideAt == stamp) null else it.muteDurationOverride,
                        message = "Mute duration not changed: ${e.message ?: "request failed"}",
                    )
                }
            }
        }
    }

    fun dismissMessage() = ui.update { it.copy(message = null) }

    // --- Chart state. -----------------------------------------------------------------------
    fun selectStage(stage: TentId) {
        if (ui.value.stage == stage) return
        // Old stage data is dropped so the previous tent's chart never shows under the new stage.
        ui.update { it.copy(stage = stage, climateChart = null, accuracy = null) }
        refreshClimate() // refetch on stage change
    }

    fun selectClimateRange(range: ChartRange) {
        if (ui.value.climateRange == range) return
        ui.update { it.copy(climateRange = range, climateChart = null, accuracy = null) }
        refreshClimate()
    }

    fun selectPowerRange(range: ChartRange) {
        if (ui.value.powerRange == range) return
        ui.update { it.copy(powerRange = range, powerChart = null, windowCost = null) }
        refreshPower()
    }

    fun toggleCollapsed(key: String) {
        var opening = false
        ui.update {
            val next = if (key in it.collapsed) it.collapsed - key else it.collapsed + key
            // update may run its lambda more than once under contention, so opening is reassigned
            // on every attempt and ends up matching the collapsed set that was actually stored.
            opening = key !in next
            it.copy(collapsed = next)
        }
        if (key == "powerGraph" && opening) refreshPower() // refetch on open
    }

    /** Open/close a switch's history card. */
    fun toggleSwitchHistory(entityId: String) {
        if (entityId in ui.value.switchHistories) {
            // Closing a card cancels its in-flight fetch before the card is removed.
            switchJobs.remove(entityId)?.cancel()
            ui.update { it.copy(switchHistories = it.switchHistories - entityId) }
            return
        }
        // Switch history bounds are in seconds; with clock() at 1,000,000 ms this gives to =
        // 1000.0 and, for H24, from = 1000.0 − 86,400.0.
        val seconds = clock() / 1000.0
        val range = ChartRange.H24
        ui.update {
            it.copy(
                switchHistories = it.switchHistories + (
                    entityId to SwitchHistoryView(
                        entityId = entityId, range = range, points = null,
                        startTs = seconds - range.hours * 3600.0, endTs = seconds, loading = true,
                    )
                    ),
            )
        }
        refreshSwitchHistory(entityId)
    }

    fun selectSwitchHistoryRange(entityId: String, range: ChartRange) {
        val view = ui.value.switchHistories[entityId] ?: return
        if (view.range == range) return
        ui.update {
            it.copy(
                switchHistories = it.switchHistories + (
                    entityId to view.copy(range = range, points = null)
                    ),
            )
        }
        refreshSwitchHistory(entityId)
    }

    fun refreshCharts() {
        refreshClimate()
        if ("powerGraph" !in ui.value.collapsed) refreshPower()
        ui.value.switchHistories.keys.forEach { refreshSwitchHistory(it) }
    }

    /** History via the gateway; any failure other than cancellation yields an empty map. */
    internal suspend fun loadHistory(ids: List<String>, fromMs: Long, toMs: Long): Map<String, List<HistoryPoint>> = try {
        gateway.history(ids, fromMs, toMs)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        emptyMap()
    }

    private fun refreshClimate() {
        val stage = ui.value.stage
        val tent = GrowConfig.tent(stage)
        val range = ui.value.climateRange
        // Cancelling first keeps at most one climate fetch per view model; the stage/range check
        // below discards any stale result that still completes.
        climateJob?.cancel()
        // If a newer stage or range wins, this job leaves climateLoading true and the newer job
        // clears it.
        ui.update { it.copy(climateLoading = true) }
        climateJob = scope.launch {
            val toMs = clock()
            // For a 24-hour range the window is 24 × 3,600,000 = 86,400,000 ms before now.
            val fromMs = toMs - range.hours * 3600_000L
            // Fetch and chart math run on the compute dispatcher; only the state write happens here.
            val (target, samples) = withContext(computeDispatcher) {
                RefreshClimateBlock(this@GrowViewModel, tent, fromMs, toMs, range).run()
            }
            ui.update {
                if (it.stage != stage || it.climateRange != range) {
                    // A newer stage/range request owns the chart now.
                    it
                } else it.copy(
                    climateChart = target, climateLoading = false, accuracy = samples,
                )
            }
        }
    }

    private fun refreshPower() {
        val range = ui.value.powerRange
        powerJob?.cancel()
        ui.update { it.copy(powerLoading = true) }
        powerJob = scope.launch {
            val toMs = clock()
            val fromMs = toMs - range.hours * 3600_000L
            // The price series is requested last, together with every device, in a single history
            // call.
            val entities = GrowConfig.POWER_DEVICES.map { it.entity } + "sensor.strom_effective_price"
            // One history request for every device plus the price series.
            val result = withContext(computeDispatcher) {
                RefreshPowerBlock(this@GrowViewModel, entities, fromMs, toMs, range).run()
            }
            ui.update {
                if (it.powerRange != range) {
                    // A newer range request owns the chart now.
                    it
                } else it.copy(
                    powerChart = result.chart,
                    powerLoading = false,
                    windowCost = result.totalCost,
                )
            }
        }
    }

    private fun refreshSwitchHistory(entityId: String) {
        val view = ui.value.switchHistories[entityId] ?: return
        val range = view.range
        // Removing and cancelling the old job keeps at most one fetch per card.
        switchJobs.remove(entityId)?.cancel()
        val toMs = clock()
        val fromMs = toMs - range.hours * 3600_000L
        // Show loading only for a card without points yet; a loaded card keeps its chart.
        ui.update {
            // A card already loading is also left alone, so a repeat refresh neither flickers a
            // loaded chart nor re-marks a pending one.
            val current = it.switchHistories[entityId]?.takeIf { v -> v.points == null && !v.loading }
                ?: return@update it
            it.copy(
                switchHistories = it.switchHistories + (
                    entityId to current.copy(loading = true)
                    ),
            )
        }
        switchJobs[entityId] = scope.launch {
            val states = withContext(computeDispatcher) {
                RefreshSwitchHistoryBlock(this@GrowViewModel, entityId, fromMs, toMs).run()
            }
            ui.update {
                val latest = it.switchHistories[entityId] ?: return@update it
                // A card whose range changed after this fetch started is left for the newer fetch;
                // a card closed meanwhile is skipped by the null check above.
                if (latest.range != range) return@update it
                it.copy(
                    switchHistories = it.switchHistories + (
                        entityId to latest.copy(
                            loading = false,
                            points = states,
                            startTs = fromMs / 1000.0,
                            endTs = toMs / 1000.0,
                        )
                    ),
                )
            }
        }
    }

    /**
     * Indicator fetch via [IndicatorSource]. Soft-fails, like every other fetch in this file.
     * No-op in demo mode or without a server URL.
     */
    suspend fun loadIndicators() {
        val session = gateway.session.value
        if (session.isDemo || session.serverUrl.isBlank()) return
        val body = try {
            indicatorSource.load(session.serverUrl)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed fetch leaves indicators and indicatorsLoaded as they were.
            return
        }
        try {
            val indicators = GrowConfig.parseIndicators(body)
            ui.update { it.copy(indicators = indicators, indicatorsFromServer = true) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A malformed response keeps whatever indicators were already there.
        }
    }

    companion object {
        /**
         * Charts every 2 minutes, indicators every 5 minutes, clock tick every second.
         */
        const val CHART_REFRESH_MS = 120_000L
        const val INDICATOR_REFRESH_MS = 300_000L
        const val TICK_MS = 1_000L

        fun factory(gateway: Gateway): ViewModelProvider.Factory = viewModelFactory {
            // Clock, indicator source and dispatcher keep their defaults here.
            initializer {
                GrowViewModel(gateway)
            }
        }
    }
}
