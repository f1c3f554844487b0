package com.calrenia.app.ui

import android.content.Context
import android.text.format.DateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Date + time rendering, honoring 12/24-hour from device settings. */
object RgFormat {
    /** Shown when an epoch timestamp is 0 or negative. */
    const val NOT_RECORDED = "Not recorded"

    /** Whether times default to the 24-hour clock; updated by [sync]. */
    @Volatile
    var use24Hour: Boolean = true

    /** Reads [DateFormat.is24HourFormat] from the device, falling back to 24-hour on failure. */
    fun sync(context: Context) {
        // A failed lookup resets to true rather than keeping the previous value.
        use24Hour = runCatching { DateFormat.is24HourFormat(context) }
            .getOrDefault(true)
    }

    /** e.g. `17 Dec 2024`. */
    fun date(day: LocalDate, locale: Locale = Locale.getDefault()): String =
        day.format(DateTimeFormatter.ofPattern("d MMM yyyy", locale))

    /**
     * Full day line: e.g. `Tuesday, 17 Dec 2024`.
     * For compact timestamps use [dateTime] (`17 Dec 2024 · 7:00 am`) instead.
     */
    fun dayHeading(day: LocalDate, locale: Locale = Locale.getDefault()): String =
        day.format(DateTimeFormatter.ofPattern("EEEE, d MMM yyyy", locale))

    /** e.g. `16:00` (24h) or `4:00 pm` (12h). */
    fun time(time: LocalTime, is24Hour: Boolean = use24Hour, locale: Locale = Locale.getDefault()): String {
        // "HH" zero-pads and "h" does not, so 7:05 renders as 07:05 or 7:05, with the am/pm text
        // taken from the locale.
        val pattern = if (is24Hour) "HH:mm" else "h:mm a"
        return time.format(DateTimeFormatter.ofPattern(pattern, locale))
    }

    /** Same as [date] but from epoch seconds in [zone]. */
    fun date(ts: Long, zone: ZoneId = ZoneId.systemDefault(), locale: Locale = Locale.getDefault()): String {
        // Zero or negative means unset, so it shows the placeholder rather than a date around the
        // epoch.
        if (ts <= 0L) return NOT_RECORDED
        return date(Instant.ofEpochSecond(ts).atZone(zone).toLocalDate(), locale)
    }

    /**
     * Time of day only. The date part of the instant is dropped.
     */
    fun time(ts: Long, zone: ZoneId = ZoneId.systemDefault(), is24Hour: Boolean = use24Hour, locale: Locale = Locale.getDefault()): String {
        if (ts <= 0L) return NOT_RECORDED
        return time(Instant.ofEpochSecond(ts).atZone(zone).toLocalTime(), is24Hour, locale)
    }

    /** e.g. `17 Dec 2024 · 4:00 pm` from epoch seconds. */
    fun dateTime(ts: Long, zone: ZoneId = ZoneId.systemDefault(), is24Hour: Boolean = use24Hour, locale: Locale = Locale.getDefault()): String {
        if (ts <= 0L) return NOT_RECORDED
        // Convert once so the date and time halves come from the same zoned instant; e.g.
        // 1734451200 in UTC gives 17 Dec 2024 · 16:00.
        val zdt = Instant.ofEpochSecond(ts).atZone(zone)
        return "${date(zdt.toLocalDate(), locale)} · ${time(zdt.toLocalTime(), is24Hour, locale)}"
    }
}
