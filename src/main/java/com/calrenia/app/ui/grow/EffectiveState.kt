package com.calrenia.app.ui.grow

import com.calrenia.app.data.EntityState
import kotlin.math.abs

/**
 * Merges the last live [entities] snapshot with the visual-only [pending] overlay to produce the
 * *displayed* value for any control.
 *
 * The displayed time for [timeS] is the raw `HH:MM` (>5 chars truncated), no seconds.
 */
class EffectiveState(
    val entities: Map<String, EntityState>,
    val pending: Map<String, PendingChange> = emptyMap(),
) {
    fun st(id: EntityId): EntityState? = entities[id]

    fun avail(id: EntityId): Boolean = entities[id]?.isAvailable == true

    fun rawOn(id: EntityId): Boolean = entities[id]?.state == "on"

    fun rawNum(id: EntityId): Double? = entities[id]?.let { parseFloat(it.state) }

    /**
     * For example "07:30:00" shows as "07:30"; a missing entity shows "--:--".
     */
    fun rawTime(id: EntityId): String = entities[id]?.state?.take(5) ?: "--:--"

    /** The pending (unapplied) change for [id], or `null` when none is staged. */
    fun pend(id: EntityId): PendingChange? = pending[id]

    /** True when [id] has a staged change. */
    fun isStaged(id: EntityId?): Boolean = id != null && pending.containsKey(id)

    /**
     * Staged-aware numeric value, optionally rounded to [dp] decimals.
     * A matching-kind staged value shadows the live value; a NaN value is treated as `null`.
     */
    fun numS(id: EntityId, dp: Int? = null): Double? {
        val override = pend(id)
        // A staged change of a different kind is ignored and the live value shows.
        val value: Double? = if (override != null && override.kind == ChangeKind.Number) {
            (override.value as? Number)?.toDouble()
        } else {
            rawNum(id)
        }
        val finite = value?.takeIf { v -> !v.isNaN() }
        return if (dp != null && finite != null) GrowFormat.round(finite, dp) else finite
    }

    /** Staged-aware on/off state (false when the live state is anything but `"on"`). */
    fun onS(id: EntityId): Boolean {
        val override = pend(id)
        return if (override != null && override.kind == ChangeKind.Toggle) {
            override.value == true
        } else {
            rawOn(id)
        }
    }

    /** Staged-aware `HH:MM` (the live value is truncated to 5 chars; a staged Time shadows it whole). */
    fun timeS(id: EntityId): String {
        val override = pend(id)
        return if (override != null && override.kind == ChangeKind.Time) {
            // Throws if a Time change holds a non-String value.
            override.value as String
        } else {
            rawTime(id)
        }
    }

    /** Whether the live state of [id] matches [value]. */
    fun matchesLive(id: EntityId, kind: ChangeKind, value: Any): Boolean = when (kind) {
        ChangeKind.Toggle -> rawOn(id) == value
        ChangeKind.Number -> {
            val live = rawNum(id)
            val staged = (value as? Number)?.toDouble()
            // Tolerance absorbs floating-point round-trip noise; a missing or non-numeric value on
            // either side never matches.
            live != null && staged != null && abs(live - staged) < 1e-9
        }
        ChangeKind.Time -> rawTime(id) == value
    }

    companion object {
        /**
         * JavaScript-style `parseFloat`: skips leading whitespace and parses the longest numeric
         * prefix, returning `null` when none. A whole-text parse that yields NaN returns `null`.
         */
        fun parseFloat(text: String): Double? {
            // The whole-text parse runs first so forms the prefix pattern rejects, such as
            // "Infinity", still parse, while text parsing to NaN returns null without reaching the
            // prefix fallback.
            text.trim().toDoubleOrNull()?.let { return it.takeIf { v -> !v.isNaN() } }
            // Fallback keeps the numeric prefix, e.g. "21.5 °C" gives 21.5; text with no leading
            // number gives null.
            return FLOAT_PREFIX.find(text.trimStart())?.value?.toDoubleOrNull()
        }

        private val FLOAT_PREFIX = Regex("""^[+-]?(\d+\.?\d*|\.\d+)([eE][+-]?\d+)?""")
    }
}
