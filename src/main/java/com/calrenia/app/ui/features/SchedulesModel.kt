/*
 * Turns Home Assistant entity state and JSON config into display models and short status text for
 * the schedules screen. lightWatch and haAutomations read entity data into sorted lists,
 * reviewSchedule checks a schedule object against the given instant, and backupNext reads an
 * entity state as a timestamp. The functions share no state, and timestamp parse failures become
 * null instead of throwing.
 */
package com.calrenia.app.ui.features

import com.calrenia.app.data.EntityState
import org.json.JSONObject
import java.time.Instant
import java.time.OffsetDateTime

/** Human status line for one schedule row. */
fun lightWatchStatus(light: WatchedLight): String {
    val expected = light.expected
    // Unknown or unavailable is checked first, so such a light never reads as scheduled or
    // deviating; e.g. state "off", expected "on", 15 minutes gives "Deviating 15 min · off,
    // expected on".
    val core =
        if (light.state in setOf("unknown", "unavailable")) {
            "Unavailable · expected $expected"
        } else if (light.state == expected) {
            "${light.state} as scheduled"
        } else {
            "Deviating ${light.deviatingMinutes} min · ${light.state}, expected $expected"
        }
    // The disabled suffix is added to whichever of the three lines was chosen.
    return if (light.disabled) "$core · schedule disabled" else core
}

/** Read the home_assistant health watch config into the typed model. */
fun lightWatch(health: EntityState?): LightWatch? {
    val watch = health?.attributes?.optJSONObject("watch") ?: return null
    val lightsObj = watch.optJSONObject("lights") ?: return null
    // Entries that are not objects are dropped, a blank name falls back to the entity id, negative
    // minutes clamp to 0, and sorting by name makes the order independent of JSON key order.
    val lights =
        lightsObj.keys().asSequence().mapNotNull { key ->
            val o = lightsObj.optJSONObject(key) ?: return@mapNotNull null
            WatchedLight(
                entityId = key,
                name = o.optString("name").ifBlank { key },
                window = o.optString("window"),
                state = o.optString("state"),
                expected = o.optString("expected"),
                disabled = o.optBoolean("disabled"),
                deviatingMinutes = o.optInt("deviating_minutes").coerceAtLeast(0),
            )
        }.sortedBy { it.name }.toList()
    // Only the keys of inputs_missing are used; an absent object gives an empty list.
    val missing = watch.optJSONObject("inputs_missing")?.keys()?.asSequence()?.toList()?.sorted() ?: emptyList()
    return LightWatch(lights, missing)
}

fun reviewSchedule(value: JSONObject?, now: Instant): ReviewSchedule? {
    // Without an "enabled" key there is no schedule at all.
    if (value == null || !value.has("enabled")) return null
    val enabled = value.optBoolean("enabled")
    // A missing interval defaults to 60; anything outside 1..10080 minutes (one week), e.g. 0,
    // rejects the whole schedule.
    val interval = value.optInt("interval_minutes", 60).takeIf { it in 1..(7 * 24 * 60) } ?: return null
    val lastResult = value.optJSONObject("last_result")
    val running = value.optBoolean("running")
    // Only a future timestamp of an enabled schedule is a meaningful next run.
    val nextRun = (value.opt("next_run_ts") as? Number)?.toLong()?.let(::reviewScheduleTimestamp)
        ?.takeIf {
            // Drops instants too large for epoch milliseconds, where toEpochMilli throws.
            runCatching { it.toEpochMilli() }.isSuccess
        }
        ?.takeIf {
            enabled && it.isAfter(now)
        }
    // A JSON null can come back from optString as the text "null", so it is treated like an empty
    // value.
    val lastError = value.optString("last_error").takeIf {
        it.isNotEmpty() && it != "null"
    } ?: ""
    return ReviewSchedule(
        enabled = enabled,
        running = running,
        intervalMinutes = interval,
        lastRun = reviewScheduleTimestamp(value.optLong("last_run_ts")),
        nextRun = nextRun,
        lastResult = lastResult?.optLong("ts")?.let(::reviewScheduleTimestamp),
        lastError = lastError,
    )
}

/**
 * Zero or negative seconds mean no timestamp; out-of-range seconds make ofEpochSecond throw, which
 * becomes null.
 */
private fun reviewScheduleTimestamp(seconds: Long): Instant? =
    seconds.takeIf { it > 0 }?.let { runCatching { Instant.ofEpochSecond(it) }.getOrNull() }

/** True when the review schedule is enabled and review notifications are switched on in the config. */
fun reviewWatchNotificationsEnabled(review: ReviewSchedule?, config: JSONObject?): Boolean =
    review?.enabled == true && config?.opt("review_notifications") == true

fun backupNext(state: EntityState?): Instant? {
    // The state text must carry a UTC offset, or parsing fails and null is returned.
    if (state?.isAvailable != true) return null;
    val raw = state.state ?: return null
    return runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()
}

/** All automations from HA state, sorted by friendly name. */
fun haAutomations(entities: Map<String, EntityState>): List<HaAutomation> =
    entities.values.asSequence()
        .filter { it.entityId.startsWith("automation.") }
        .map { e ->
            HaAutomation(
                entityId = e.entityId,
                name = e.friendlyName,
                state = e.state,
                lastTriggered = e.attrString("last_triggered")?.let {
                    // An unparseable last_triggered only nulls that field; the automation is still
                    // listed.
                    runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull()
                },
            )
        }
        .sortedBy { it.name.lowercase() }
        .toList()

/** Cadence line for an interval given in minutes. */
fun intervalText(minutes: Int): String = when {
    // The largest unit that divides exactly wins: 2880 gives "every 2 d", 120 gives "every 2 h",
    // 90 gives "every 90 min".
    minutes % 1440 == 0 -> "every ${minutes / 1440} d"
    minutes % 60 == 0 -> "every ${minutes / 60} h"
    else -> "every $minutes min"
}
