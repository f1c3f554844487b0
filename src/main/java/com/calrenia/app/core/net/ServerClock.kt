package com.calrenia.app.core.net

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

import okhttp3.Response

/**
 * The server's notion of "now", anchored to the HTTP `Date` header.
 *
 * Every observed response corrects the local clock by an offset to the server's reading. Reads are
 * lock-free: the offset and the sample flag are volatile.
 */
class ServerClock(private val localNow: () -> Long = { System.currentTimeMillis() }) {

    // Example: sent at 1_000, received at 2_000, Date parses to 10_000, so offset = 10_000 + 500 -
    // 1_500 = 9_000.
    @Volatile var offsetMs = 0L
        private set

    /** True once at least one server reading has set the offset. */
    @Volatile var hasSample = false
        private set

    /** Local clock corrected to server time. Uncorrected until the first usable [observe]. */
    fun nowMs(): Long = localNow() + offsetMs

    /**
     * Feed a response. The offset targets the MIDPOINT between sending the request and receiving
     * the response, where the server's reading most likely happened.
     */
    fun observe(response: Response) {
        observe(
            dateHeader = response.header("Date"),
            sentAtMs = response.sentRequestAtMillis,
            receivedAtMs = response.receivedResponseAtMillis,
        )
    }

    /** Samples without a parseable `Date` or with an unusable round trip keep the prior offset. */
    fun observe(dateHeader: String?, sentAtMs: Long, receivedAtMs: Long): Long {
        // A missing or unparseable Date returns the current offset unchanged and does not set
        // hasSample.
        val serverMs = parseHttpDate(dateHeader) ?: return offsetMs
        // Timestamps out of order or a round trip too long to trust — keep as is.
        if (receivedAtMs < sentAtMs || (receivedAtMs - sentAtMs) > MAX_ROUND_TRIP_MS) return offsetMs
        // HTTP-date truncates to whole seconds: +500 centers the reading within that second.
        val fresh = serverMs + 500 - (sentAtMs + receivedAtMs) / 2
        // Corrections below the threshold are applied as zero.
        offsetMs = if (kotlin.math.abs(fresh) < MIN_OFFSET_MS) 0L else fresh
        // This is set even when the correction was zeroed, so a zero offset after a sample means
        // the clocks agreed within the threshold.
        hasSample = true
        return offsetMs
    }

    companion object {
        /** Parses an RFC 1123 HTTP-date; null when absent, blank or unparseable. */
        fun parseHttpDate(value: String?): Long? = value?.trim()?.takeIf { it.isNotEmpty() }?.let {
            try {
                ZonedDateTime.parse(it, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
            } catch (_: DateTimeParseException) {
                // Returns null instead of throwing, so a malformed header only skips that sample.
                null
            }
        }

        /** Longest round trip whose server reading is still trusted. */
        const val MAX_ROUND_TRIP_MS = 10_000L

        /** Below this magnitude a correction is applied as zero. */
        const val MIN_OFFSET_MS = 1_500L
    }
}
