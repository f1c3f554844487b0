/*
 * Tests PendingStore, which keeps staged entity changes until they are applied. It reads live
 * states through a lambda over the mutable live map and uses a fixed clock of 1000. Tests replace
 * live to imitate server updates. The flow runs in this order: stageToggle, stepNumber and
 * stageTime record a PendingChange per entity. applyChanges sends each one through a Gateway.
 * prune drops those the live states now match. The entity, entityMap and RecordingGateway helpers
 * are internal to the package, so the other Grow tests build their inputs with them too.
 */
package com.calrenia.app.ui.grow

import com.calrenia.app.data.ApiException
import com.calrenia.app.data.EntityState
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.Session
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Builds an EntityState from a JSON attribute string. The two trailing numbers are always 0.0.
 */
internal fun entity(id: String, state: String, attributes: String = "{}") =
    EntityState(id, state, JSONObject(attributes), 0.0, 0.0)

/**
 * Keys states by entity id; if an id repeats, the later state wins.
 */
internal fun entityMap(vararg states: EntityState) = states.associateBy { it.entityId }

/** Records service calls; fails the ones for entities in [failing]. */
internal class RecordingGateway(private val failing: Set<String> = emptySet()) : Gateway {
    val calls = mutableListOf<String>()
    override val session: StateFlow<Session> = MutableStateFlow(Session(isDemo = true))
    override suspend fun callService(domain: String, service: String, entityId: String, data: JSONObject): JSONObject {
        calls += "$domain.$service $entityId $data"
        if (entityId in failing) throw ApiException("failed", "$entityId refused")
        return JSONObject()
    }
    override suspend fun call(name: String, data: JSONObject): Any? = TODO()
    override suspend fun stream(data: JSONObject, onEvent: (JSONObject) -> Unit): Int = TODO()
    override suspend fun subscribeEntities(ids: List<String>, onEvent: (JSONObject) -> Unit): Int = TODO()
    override suspend fun unsubscribe(handle: Int) = TODO()
    override val changes: SharedFlow<JSONObject> get() = TODO()
    override suspend fun upload(bytes: ByteArray, name: String, mime: String, eventId: String?, subjectId: String?): JSONObject = TODO()
    override fun close() = Unit
}

@RunWith(RobolectricTestRunner::class)
class PendingStoreTest {
    /**
     * A var, so a test can swap in a new map and the store's lambda sees it on its next read.
     */
    private var live = entityMap(
        entity("switch.tasmota_162", "off"),
        entity("input_boolean.exhaust_throttle_enabled", "on"),
        entity("input_number.veg_target_vpd", "1.0"),
        entity("input_number.bloom_exhaust_t6_port3", "5"),
        entity("input_datetime.veg_on_time", "06:00:00"),
    )
    /**
     * The lambdas are read on each use, not captured once, which is why reassigning live affects
     * prune.
     */
    private val store = PendingStore({ live }, { 1_000L })

    @Test fun stagingRules() {
        // A toggle staged twice is back to live: nothing pending.
        store.stageToggle("switch.tasmota_162")
        // The live state is "off", so the staged value is true. It is the first change staged, so
        // its serial is 1.
        assertEquals(PendingChange(ChangeKind.Toggle, true, serial = 1), store.changes.value["switch.tasmota_162"])
        store.stageToggle("switch.tasmota_162")
        assertTrue(store.changes.value.isEmpty())

        // A step clamps to the bounds and rounds to the step's decimals.
        store.stepNumber(NumMeta("input_number.veg_target_vpd", 0.4, 1.6, 0.05, 1.58), 1)
        assertEquals(1.6, store.changes.value["input_number.veg_target_vpd"]!!.value)
        store.stepNumber(NumMeta("input_number.veg_target_vpd", 0.0, 2.0, 0.1, 0.2), 1)
        assertEquals(0.3, store.changes.value["input_number.veg_target_vpd"]!!.value)
        store.stepNumber(NumMeta("input_number.veg_target_vpd", 0.4, 1.6, 0.05, 0.41), -1)
        assertEquals(0.4, store.changes.value["input_number.veg_target_vpd"]!!.value)

        // A time is staged as HH:MM; staging the live time again cancels it.
        store.stageTime("input_datetime.veg_on_time", GrowFormat.hhmm(7, 5))
        assertEquals(ChangeKind.Time, store.changes.value["input_datetime.veg_on_time"]!!.kind)
        // effective() lays pending changes over the live states, so the staged time reads "07:05"
        // before anything is sent.
        assertEquals("07:05", store.effective().timeS("input_datetime.veg_on_time"))
        // Live holds "06:00:00". Staging "06:00" matches it, so the change is removed rather than
        // kept.
        store.stageTime("input_datetime.veg_on_time", "06:00")
        assertTrue("input_datetime.veg_on_time" !in store.changes.value)
    }

    @Test fun applySendsEachKindAndPrunesOnceLiveMatches() = runBlocking {
        live = live + entityMap(entity("input_boolean.exhaust_throttle_enabled", "off"))
        store.stageToggle("switch.tasmota_162")
        // 1.0 + 0.05 is sent as 1.05. The toggle of an off switch becomes turn_on, and "07:30"
        // goes out with seconds as "07:30:00".
        store.stepNumber(NumMeta("input_number.veg_target_vpd", 0.4, 1.6, 0.05, 1.0), 1)
        store.stageTime("input_datetime.veg_on_time", "07:30")
        val gateway = RecordingGateway()
        store.applyChanges(gateway)
        assertEquals(
            setOf(
                "switch.turn_on switch.tasmota_162 {}",
                "input_number.set_value input_number.veg_target_vpd {\"value\":1.05}",
                "input_datetime.set_datetime input_datetime.veg_on_time {\"time\":\"07:30:00\"}",
            ),
            gateway.calls.toSet(),
        )
        // Changes sent successfully stay in the store as Awaiting until live confirms them.
        assertTrue(store.changes.value.values.all { it.phase == ChangePhase.Awaiting })
        live = live + entityMap(entity("switch.tasmota_162", "on"), entity("input_number.veg_target_vpd", "1.05"))
        // The switch and the VPD now match live, so they are pruned. The time stays because live
        // still says 06:00:00.
        store.prune()
        assertEquals(setOf("input_datetime.veg_on_time"), store.changes.value.keys)
    }

    /**
     * Live has Fan Automation on, so the exhaust setpoint step from 5 to 6 is held Blocked with
     * the dependency error and never sent.
     */
    @Test fun fanAutomationGatesTheExhaustSetpoints() = runBlocking {
        // Fan Automation stays on: the manual exhaust speed is held back, never sent.
        store.stepNumber(NumMeta("input_number.bloom_exhaust_t6_port3", 0.0, 10.0, 1.0, 5.0), 1)
        val gateway = RecordingGateway(failing = setOf("input_boolean.exhaust_throttle_enabled"))
        store.applyChanges(gateway)
        val held = store.changes.value.getValue("input_number.bloom_exhaust_t6_port3")
        assertEquals(ChangePhase.Blocked to GrowConfig.EXHAUST_DEPENDENCY_ERROR, held.phase to held.error)
        assertTrue(gateway.calls.isEmpty())

        // Switching it off fails: the setpoint waits for it and is blocked.
        store.stageToggle("input_boolean.exhaust_throttle_enabled")
        store.applyChanges(gateway)
        assertEquals(listOf("input_boolean.turn_off input_boolean.exhaust_throttle_enabled {}"), gateway.calls)
        assertEquals(ChangePhase.Error, store.changes.value.getValue("input_boolean.exhaust_throttle_enabled").phase)
        assertEquals(ChangePhase.Blocked, store.changes.value.getValue("input_number.bloom_exhaust_t6_port3").phase)
        // The bar counts both pending changes and flags an error, because one of them failed.
        val bar = PendingStore.barView(store.changes.value, applying = false)
        assertEquals(2 to true, bar.count to bar.hasError)
    }
}
