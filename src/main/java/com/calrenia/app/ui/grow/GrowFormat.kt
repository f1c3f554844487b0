package com.calrenia.app.ui.grow

import com.calrenia.app.core.net.EntityStore
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.floor

/**
 * Display formatting for the grow module, mirroring JavaScript number
 * formatting so values render the same way as JS `toFixed`, `Math.round`
 * and `String(number)`.
 */
object GrowFormat {

    /** Placeholder shown for a missing number. */
    const val DASH = "—" // em dash

    /** JS `Number#toFixed`. NaN/Infinity render as JS does. */
    fun fixed(v: Double, dp: Int): String {
        if (v.isNaN() || v.isInfinite()) return jsNumber(v)
        // Rounding the magnitude makes halves round away from zero for negatives too.
        if (v < 0) return "-" + fixed(-v, dp)
        // BigDecimal(v) keeps the exact binary value, so 1.005 (stored just below) gives "1.00",
        // as JS does.
        val r = BigDecimal(v).setScale(dp, RoundingMode.HALF_UP)
        return r.toPlainString()
    }

    /** Rounds to [dp] decimals through [fixed]. */
    fun round(v: Double, dp: Int): Double = fixed(v, dp).toDouble()

    /** JS `Math.round` (half rounds up). */
    fun jsRound(v: Double): Long = floor(v + 0.5).toLong()

    /** JS String(number) for a single double. */
    fun jsNumber(v: Double): String {
        if (v.isNaN()) return "NaN"
        if (v.isInfinite()) return if (v > 0) "Infinity" else "-Infinity"
        // Whole numbers print without ".0", e.g. 3.0 -> "3"; JS switches to exponent form from
        // 1e21.
        if (v == floor(v) && abs(v) < 1e21) return v.toLong().toString()
        // toString gives the shortest decimal, so 0.1 renders "0.1", not its exact binary
        // expansion.
        return BigDecimal(v.toString()).stripTrailingZeros().toPlainString()
    }

    /** JS String(value) for a number or any other value. */
    fun jsValue(v: Any?): String = when (v) {
        null -> "null"
        is Double -> jsNumber(v)
        is Float -> jsNumber(v.toDouble())
        is Number -> jsNumber(v.toDouble())
        else -> v.toString()
    }

    /** [fixed], or [DASH] when the value is missing. */
    fun fixedOrDash(v: Double?, dp: Int): String = if (v == null) DASH else fixed(v, dp)

    /** Number of decimals implied by a numeric step. */
    fun decimals(step: Double): Int {
        val s = jsNumber(step)
        val i = s.indexOf('.')
        // 0.25 gives 2; 5.0 renders "5" and gives 0.
        return if (i < 0) 0 else s.length - i - 1
    }

    /** Round to 5, clamp 5..480, render "Xm" / "Xh" / "XhY". */
    fun fmtMinutes(min: Double?): String {
        if (min == null || min.isNaN()) return DASH
        // 97 -> 19.4 -> 19 -> 95; 0 becomes 5 and 500 becomes 480. 130 renders "2h10".
        val m = (jsRound(min / 5.0) * 5).coerceIn(5L, 480L)
        if (m >= 60) {
            val h = m / 60
            val r = m % 60
            return if (r != 0L) "${h}h${r}" else "${h}h"
        }
        return "${m}m"
    }

    /** "idle" when not positive, else "MM:SS" (floors). */
    fun fmtSecs(s: Double): String {
        if (s <= 0) return "idle"
        val m = floor(s / 60)
        // Minutes are not capped at 59: 125.7 gives "02:05".
        val ss = floor(s % 60)
        return "${m.toLong().toString().padStart(2, '0')}:${ss.toLong().toString().padStart(2, '0')}"
    }

    /** "H:MM:SS" -> total seconds, null when malformed. Not clamped. */
    fun parseHms(str: String?): Double? {
        val p = str?.split(':') ?: return null
        if (p.size != 3) return null
        // map is inline, so this return exits parseHms with null on any non-numeric part.
        val nums = p.map { it.trim().toDoubleOrNull() ?: return null }
        return nums[0] * 3600 + nums[1] * 60 + nums[2]
    }

    /** Elapsed time since [since] in words, empty when there is no timestamp. */
    fun ago(since: Any?, nowMs: Long): String {
        val t = EntityStore.timestamp(since) ?: return ""
        // t is compared in seconds; future timestamps clamp to 0 elapsed.
        val s = maxOf(0L, jsRound(nowMs / 1000.0 - t)).toDouble()
        if (s < 90) return "for under 2 min"
        val m = jsRound(s / 60)
        if (m < 120) return "for $m min"
        // Hours come from the already rounded minutes, e.g. 7200 s -> 120 min -> "for 2 h".
        val h = jsRound(m.toDouble() / 60)
        if (h < 48) return "for $h h"
        val d = jsRound(h.toDouble() / 24)
        return "for $d d"
    }

    /**
     * Render an epoch-seconds timestamp as 24-hour "HH:mm" in [zone]
     * (defaulting to the device zone).
     */
    fun clockTime(epochSeconds: Double, zone: ZoneId = ZoneId.systemDefault()): String {
        // Fractional milliseconds are dropped.
        val instant = Instant.ofEpochMilli((epochSeconds * 1000).toLong())
        return HH_MM.format(instant.atZone(zone))
    }

    /** "HH:MM" with clamped 0..23 / 0..59 parts. */
    fun hhmm(h: Int, m: Int): String =
        "${h.coerceIn(0, 23).toString().padStart(2, '0')}:${m.coerceIn(0, 59).toString().padStart(2, '0')}"

    /** Count with a simply pluralised English word. */
    fun plural(n: Int, word: String): String {
        if (n == 1) return "$n $word"
        val s =
            if (word.endsWith("ch")) "es"
            else if (word.endsWith("s") || word.endsWith("x")) "es"
            else "s"
        return "$n $word$s"
    }

    /** Sparkline axis label: "NOW" at the last index, else hours back as "-XH". */
    fun axisLabel(index: Int, count: Int, hours: Int): String =
        if (index == count) "NOW" else "-" + jsRound((1.0 - index.toDouble() / count) * hours) + "H"

    /**
     * DateTimeFormatter is immutable, so one shared instance serves all calls.
     */
    private val HH_MM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
}
