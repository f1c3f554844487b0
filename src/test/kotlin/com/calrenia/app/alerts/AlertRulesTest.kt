/*
 * Checks that AlertRules.evaluate raises conditions from entity states, and follows AlertEngine
 * with explicit repeat windows through a first snapshot, a silent update inside the cooldown, a
 * clear and a post after the cooldown. The engine's only clock is the millisecond time passed to
 * each evaluate call.
 */
package com.calrenia.app.alerts

import com.calrenia.app.data.EntityState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the JSONObject each EntityState is built with.
 */
@RunWith(RobolectricTestRunner::class)
class AlertRulesTest {
    /**
     * Builds a map entry keyed by entity id, passing changedS for both time values EntityState
     * takes.
     */
    private fun state(id: String, s: String, changedS: Double = 0.0) = id to EntityState(id, s, JSONObject(), changedS, changedS)

    @Test fun rulesRaiseConditionsFromStates() {
        val states = mapOf(state("switch.brummer_mute", "on"), state("sensor.riti_fingerbot_battery", "12.5"))
        // The plug: conditions are filtered out, so only the presence and order of the buzzer and
        // battery conditions is checked.
        val rules = AlertRules.evaluate(states, ClimateProjection.UNKNOWN, 1_000_000).conditions.map { it.rule }
        assertEquals(listOf("buzzer:muted", "battery:fingerbot"), rules.filter { !it.startsWith("plug:") })
        // At "20" no battery condition is raised, while "12.5" raised one.
        val full = AlertRules.evaluate(mapOf(state("sensor.riti_fingerbot_battery", "20")), ClimateProjection.UNKNOWN, 0)
        assertTrue(full.conditions.none { it.rule == "battery:fingerbot" })
    }

    @Test fun engineHoldsTheFirstInfoSnapshotThenPostsCoolsDownAndClears() {
        // Ten minutes for urgent and one hour for info, in milliseconds.
        val engine = AlertEngine(urgentRepeatMs = 600_000, infoRepeatMs = 3_600_000)
        // Instance "a" changes to "b" later to stand for a new value.
        val urgent = Condition("plug:x", AlertSeverity.Urgent, "Plug offline", "down", "a")
        // Built without an instance, so every snapshot repeats the same one.
        val info = Condition("buzzer:muted", AlertSeverity.Info, "Muted", "off")
        // the first snapshot posts urgent conditions but only records info ones
        assertEquals(listOf("rule:plug:x"), engine.evaluate(listOf(urgent, info), 0).filterIsInstance<AlertOutput.Post>().map { it.alert.id })
        // a new instance inside the cooldown updates the delivered alert silently
        val update = engine.evaluate(listOf(urgent.copy(instance = "b"), info), 60_000).single() as AlertOutput.Post
        // At 60_000 the new instance is within the 600_000 cooldown.
        assertTrue(update.alert.silent)
        // a condition that is gone is cleared
        assertEquals(listOf(AlertOutput.Clear("rule:plug:x")), engine.evaluate(listOf(info), 120_000))
        // past the cooldown it notifies again
        assertEquals(1, engine.evaluate(listOf(urgent, info), 800_000).filterIsInstance<AlertOutput.Post>().count { !it.alert.silent })
    }
}
