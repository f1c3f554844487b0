package com.calrenia.app.ui.grow

import com.calrenia.app.data.EntityState
import com.calrenia.app.data.Gateway
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * Staging and apply engine of the Grow tab: the unapplied changes overlaid on the live entities,
 * and their sending through `Gateway.callService`.
 *
 * A change moves Staged → Sending → Awaiting and is pruned once the live state matches it, or
 * ends in Error; a change held back by a failed dependency is Blocked. Staging the live value
 * again leaves no pending change.
 *
 * @param entities the current live entity map, read on every use.
 * @param clock wall clock in milliseconds, stamped on every sent change.
 */
class PendingStore(
    private val entities: () -> Map<String, EntityState>,
    private val clock: () -> Long,
) {
    private val _changes = MutableStateFlow<Map<String, PendingChange>>(emptyMap())
    private val _applying = MutableStateFlow(false)
    private val serial = AtomicLong()
    // Completed with the Fan Automation result of the running apply; the other changes wait on it.
    private var modeDone: CompletableDeferred<Boolean>? = null

    /** Pending changes by entity id. */
    val changes: StateFlow<Map<String, PendingChange>> = _changes.asStateFlow()

    /** True while [applyChanges] runs. */
    val applying: StateFlow<Boolean> = _applying.asStateFlow()

    /** The live entities with the pending changes overlaid. */
    fun effective(): EffectiveState = EffectiveState(entities(), _changes.value)

    /** Puts [change] for [id] as it is, replacing any earlier change. */
    fun stage(id: String, change: PendingChange) = _changes.update { it + (id to change) }

    /** Stages the opposite of the displayed on/off state; toggling back to live cancels. */
    fun stageToggle(id: String) = stageValue(id, ChangeKind.Toggle, !effective().onS(id))

    /**
     * Stages the displayed value moved by [direction] steps, clamped to min/max and rounded to the
     * step's decimals. Nothing is staged while the value is unknown.
     */
    fun stepNumber(meta: NumMeta, direction: Int) {
        val value = meta.value ?: return
        val next = (value + direction * meta.step).coerceAtMost(meta.max).coerceAtLeast(meta.min)
        stageValue(meta.entity, ChangeKind.Number, GrowFormat.round(next, GrowFormat.decimals(meta.step)))
    }

    /** Stages a time of day, [hhmm] as "HH:MM". */
    fun stageTime(id: String, hhmm: String) = stageValue(id, ChangeKind.Time, hhmm)

    // A value equal to the live state drops the entry instead of staging it.
    private fun stageValue(id: String, kind: ChangeKind, value: Any) {
        val live = EffectiveState(entities())
        _changes.update {
            if (live.matchesLive(id, kind, value)) it - id
            else it + (id to PendingChange(kind, value, serial = serial.incrementAndGet()))
        }
    }

    /** Drops every change the live [entities] now show, and in-flight changes never confirmed. */
    fun prune(entities: Map<String, EntityState> = this.entities()) {
        val live = EffectiveState(entities)
        val now = clock()
        _changes.update { current ->
            current.filterNot { (id, change) ->
                live.matchesLive(id, change.kind, change.value) ||
                    (change.isInFlight && now - (change.sentAtMs ?: now) > CONFIRM_TIMEOUT_MS)
            }
        }
    }

    /** Drops every change, in flight or not (a new session). */
    fun clear() = _changes.update { emptyMap() }

    /** Drops the changes not yet in flight. */
    fun discard() = _changes.update { current -> current.filterValues { it.isInFlight } }

    /**
     * Sends every change not in flight. A Fan Automation change goes first and the others wait
     * for it (blocked if it fails); a manual exhaust speed is blocked while Fan Automation stays on.
     */
    suspend fun applyChanges(gateway: Gateway) {
        if (!_applying.compareAndSet(expect = false, update = true)) return
        try {
            val fanAuto = GrowConfig.FAN_AUTOMATION
            val autoOn = effective().onS(fanAuto)
            val batch = _changes.value.filterValues { !it.isInFlight }.toList().filter { (id, change) ->
                val held = autoOn && id in GrowConfig.EXHAUST_SETPOINTS
                if (held) stage(id, change.copy(phase = ChangePhase.Blocked, error = GrowConfig.EXHAUST_DEPENDENCY_ERROR))
                !held
            }
            val modeChange = batch.firstOrNull { it.first == fanAuto }
            val done = CompletableDeferred<Boolean>()
            modeDone = done
            coroutineScope {
                applyChangesBatch(modeChange, batch, done, this@PendingStore, fanAuto, gateway)
            }
        } finally {
            modeDone = null
            _applying.value = false
        }
    }

    /**
     * Sends one change as its service call: Sending, then Awaiting the live state on success or
     * Error with the failure message. Returns whether the call succeeded.
     */
    suspend fun submitChange(id: String, change: PendingChange, gateway: Gateway): Boolean {
        val sent = change.copy(phase = ChangePhase.Sending, sentAtMs = clock(), error = null)
        // A change restaged or discarded since the batch was taken is not sent.
        val current = _changes.getAndUpdate { if (it[id]?.serial == change.serial) it + (id to sent) else it }
        if (current[id]?.serial != change.serial) {
            if (id == GrowConfig.FAN_AUTOMATION) modeDone?.complete(false)
            return false
        }
        val domain = id.substringBefore('.')
        val (service, data) = when (change.kind) {
            ChangeKind.Toggle -> (if (change.value == true) "turn_on" else "turn_off") to JSONObject()
            ChangeKind.Number -> "set_value" to JSONObject().put("value", (change.value as Number).toDouble())
            ChangeKind.Time -> "set_datetime" to JSONObject().put("time", "${change.value}:00")
        }
        val ok = try {
            gateway.callService(domain, service, id, data)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            settle(id, sent, sent.copy(phase = ChangePhase.Error, error = e.message ?: "request failed"))
            false
        }
        if (ok) {
            settle(id, sent, sent.copy(phase = ChangePhase.Awaiting))
            prune()
        }
        if (id == GrowConfig.FAN_AUTOMATION) modeDone?.complete(ok)
        return ok
    }

    // Replaces the sent change only if no newer change was staged for id meanwhile.
    private fun settle(id: String, sent: PendingChange, next: PendingChange) = _changes.update {
        if (it[id]?.serial == sent.serial && it[id]?.isInFlight == true) it + (id to next) else it
    }

    companion object {
        // An in-flight change the live state has not confirmed within this time is dropped.
        private const val CONFIRM_TIMEOUT_MS = 15_000L

        /** The apply bar for [changes]: count, status, error and which buttons are enabled. */
        fun barView(changes: Map<String, PendingChange>, applying: Boolean): ApplyBarView {
            val error = changes.values.firstOrNull { it.error != null }?.error
            return ApplyBarView(
                count = changes.size,
                status = when {
                    applying -> "Applying…"
                    error != null -> error
                    changes.values.any { it.isInFlight } -> "Waiting for Home Assistant…"
                    else -> "Preview — not applied"
                },
                hasError = error != null,
                applying = applying,
                applyEnabled = !applying && changes.values.any { !it.isInFlight },
                discardEnabled = !applying,
            )
        }
    }
}
