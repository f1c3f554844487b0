/*
 * Exercises AlertEngine, which turns conditions, pushes and per-event alerts into Post and Clear
 * outputs and decides which posts make a sound. Its timing depends on the millisecond values
 * passed with each call, so the tests walk a clock by hand: info conditions repeat after an hour,
 * urgent ones after ten minutes, and a state saved with toJson and read with fromJson keeps the
 * baseline. PushAlerts.parse turns a Home Assistant notification JSON into an alert with an id,
 * severity, target, entities and dedupe keys, or null.
 */
package com.calrenia.app.alerts

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the org.json implementation these tests build payloads with.
 */
@RunWith(RobolectricTestRunner::class)
class AlertEngineTest {
    /**
     * An info condition with instance "1"; copies with other instances stand for a changed value.
     */
    private val muted = Condition("buzzer:muted", AlertSeverity.Info, "Muted", "off", "1")
    /**
     * Urgent and tied to the veg tent sensor, which a push naming that sensor can cover.
     */
    private val hot = Condition("temp:veg", AlertSeverity.Urgent, "Veg tent hot", "33 °C", "33", setOf("sensor.veg_tent_temperatur"))

    /**
     * Ids of posts that would make a sound; silent updates and clears are dropped.
     */
    private fun List<AlertOutput>.audible() = filterIsInstance<AlertOutput.Post>().filter { !it.alert.silent }.map { it.alert.id }

    /**
     * Times are milliseconds from zero, e.g. 30 * 60_000 is thirty minutes after the start.
     */
    @Test fun infoWaitsForTheBaselineAndRepeatsHourlyWhileUrgentRepeatsEveryTenMinutes() {
        val engine = AlertEngine()
        assertEquals(emptyList<String>(), engine.evaluate(listOf(muted), 0).audible())
        // the baseline survives a restart of the service: the held condition is not posted on restore
        val restored = AlertEngine.fromJson(engine.toJson())
        // The held instance "1" is part of the restored baseline, so nothing sounds.
        assertEquals(emptyList<String>(), restored.evaluate(listOf(muted), 1_000).audible())
        // a new info instance after the baseline posts, and its next instance waits for the hour
        assertEquals(listOf("rule:buzzer:muted"), restored.evaluate(listOf(muted.copy(instance = "2")), 2_000).audible())
        // Only about 30 minutes have passed since instance "2" posted at 2_000, under the hour.
        assertEquals(emptyList<String>(), restored.evaluate(listOf(muted.copy(instance = "3")), 30 * 60_000L).audible())
        // urgent: a new instance inside ten minutes is silent and held for a retry at the edge
        assertEquals(listOf("rule:temp:veg"), restored.evaluate(listOf(hot), 0).audible())
        // Five minutes after the urgent post at 0 a new instance updates silently.
        assertTrue(restored.evaluate(listOf(hot.copy(instance = "34")), 5 * 60_000L).audible().isEmpty())
        // An empty snapshot at six minutes drops the condition.
        restored.evaluate(emptyList(), 6 * 60_000L)
        restored.evaluate(listOf(hot.copy(instance = "35")), 7 * 60_000L)
        // The retry falls at the edge of the window: the post at 0 plus ten minutes is 600_000.
        assertEquals(10 * 60_000L, restored.nextRetryMs())
        // At the retry time the held instance "35" sounds.
        assertEquals(listOf("rule:temp:veg"), restored.evaluate(listOf(hot.copy(instance = "35")), 10 * 60_000L).audible())
        // At 2_000 + 60 minutes the info instance "3" is an hour past its last post and sounds;
        // "35" was delivered at ten minutes and stays quiet.
        assertEquals(listOf("rule:buzzer:muted"), restored.evaluate(listOf(muted.copy(instance = "3"), hot.copy(instance = "35")), 2_000 + 60 * 60_000L).audible())
    }

    /**
     * A push sounds once per key within the urgent window, quiets conditions on the entities it
     * names, and sounds again after the window; events sound once per key.
     */
    @Test fun pushesDedupeByKeyAndCoverTheConditionsOfTheirEntities() {
        val engine = AlertEngine()
        // The message line names the tent sensor, which becomes one of the push's entities.
        val push = PushAlerts.parse(JSONObject().put("title", "Tent").put("message", "sensor.veg_tent_temperatur: 33 °C"))!!
        assertEquals(listOf(push.alert.id), engine.push(push, 0).audible())
        // The same push one minute later yields no output at all, not even a silent post.
        assertEquals(emptyList<AlertOutput>(), engine.push(push, 60_000))
        // the push covered the tent sensor, so the condition on it stays quiet for the urgent window
        assertEquals(emptyList<String>(), engine.evaluate(listOf(hot), 120_000).audible())
        // after the window the same push posts again, and per-event alerts post once per key
        assertEquals(listOf(push.alert.id), engine.push(push, 11 * 60_000L).audible())
        // A per-event alert that opens the assistant; the engine keys it by "job:1".
        val event = Alert("job:1", AlertSeverity.Info, "Device job", "waiting", AlertTarget.Assistant)
        assertEquals(listOf("job:1"), engine.event("job", "job:1", event, 0).audible())
        // A second event with the same key a second later yields nothing.
        assertEquals(emptyList<AlertOutput>(), engine.event("job", "job:1", event, 1_000))
    }

    /**
     * Covers the tag, confirm id, actions, importance and empty or clearing payloads.
     */
    @Test fun pushParsing() {
        val push = PushAlerts.parse(JSONObject().put("title", "Grow Diary").put("message", "sensor.a_b: 1\nswitch.c: off\nnote")
            .put("hass_confirm_id", "c1")
            .put("data", JSONObject().put("tag", " grow_diary_urgent ").put("actions", JSONArray().put(JSONObject().put("action", "ASK_ABOUT")))))!!
        // The tag is trimmed of its spaces before it becomes the id.
        assertEquals("push:grow_diary_urgent", push.alert.id)
        assertEquals(AlertSeverity.Urgent, push.alert.severity)
        assertEquals(AlertTarget.Assistant, push.alert.target)
        // The ASK_ABOUT action sets askAction, and with the urgent tag it counts as an urgent
        // assistant push.
        assertTrue(push.alert.askAction && push.isAssistantUrgent)
        // Only lines starting with an entity id and a colon add entities; the line "note" adds
        // none.
        assertEquals(setOf("sensor.a_b", "switch.c"), push.entities)
        // A hass_confirm_id gives the first dedupe key.
        assertEquals("confirm:c1", push.dedupeKeys.first())

        val plain = PushAlerts.parse(JSONObject().put("message", "Door open").put("data", JSONObject().put("importance", "High")))!!
        // Without a title the alert takes "Home Assistant" as its title.
        assertEquals("Home Assistant", plain.alert.title)
        assertEquals(AlertSeverity.Urgent, plain.alert.severity)
        assertEquals(AlertTarget.Grow, plain.alert.target)
        // Without a tag or confirm id the key hashes the text formed by a newline followed by the
        // message.
        assertEquals(listOf("content:" + PushAlerts.shortHash("\nDoor open")), plain.dedupeKeys)
        assertEquals("push:" + PushAlerts.shortHash("\nDoor open"), plain.alert.id)
        // A plain message with no importance or urgent tag is not urgent.
        assertFalse(PushAlerts.parse(JSONObject().put("message", "x"))!!.alert.severity == AlertSeverity.Urgent)

        // clear_notification with a tag parses as a clear.
        assertTrue(PushAlerts.parse(JSONObject().put("message", "clear_notification").put("data", JSONObject().put("tag", "t")))!!.clear)
        // Without a tag there is nothing to clear, so it parses to null.
        assertNull(PushAlerts.parse(JSONObject().put("message", "clear_notification")))
        // A blank title with an empty message gives null.
        assertNull(PushAlerts.parse(JSONObject().put("title", " ").put("message", "")))
    }
}
