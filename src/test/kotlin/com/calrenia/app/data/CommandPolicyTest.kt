/*
 * Checks CommandPolicy, which maps command names to wire types, builds request envelopes, gates
 * commands on server versions and limits service calls. Each refusal is an ApiException, and its
 * code is what the assertions compare.
 */
package com.calrenia.app.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommandPolicyTest {
    /**
     * Returns null when block succeeds and the ApiException code when it throws; any other
     * exception still fails the test.
     */
    private fun code(block: () -> Unit) = try { block(); null } catch (e: ApiException) { e.code }

    @Test fun commandsAreTypedAndEnveloped() {
        // ha/get_config loses its prefix and event/list gains grow_diary/. A name outside the
        // policy throws unsupported_command.
        assertEquals("get_config", CommandPolicy.type("ha/get_config"))
        assertEquals("grow_diary/event/list", CommandPolicy.type("event/list"))
        assertEquals("unsupported_command", code { CommandPolicy.type("config/delete_everything") })
        // Diary commands carry their payload under data, while subscribe_entities puts its fields
        // at the top level. A payload that sets type itself is refused as invalid_input.
        val diary = CommandPolicy.envelope(3, "subject/get", JSONObject().put("id", "p1"))
        assertEquals("grow_diary/subject/get", diary.getString("type"))
        assertEquals("p1", diary.getJSONObject("data").getString("id"))
        assertEquals("sensor.t", CommandPolicy.envelope(4, "subscribe_entities", JSONObject().put("entity_ids", "sensor.t")).getString("entity_ids"))
        assertEquals("invalid_input", code { CommandPolicy.envelope(5, "get_config", JSONObject().put("type", "x")) })
    }

    @Test fun versionGatesCompareDottedParts() {
        // Parts are compared one by one, so 3.3 falls below the 3.3.3 that chat/turn needs, while
        // a non-numeric version such as dev passes.
        assertTrue(CommandPolicy.supports("event/list", "0.1"))
        assertFalse(CommandPolicy.supports("chat/turn", "3.3"))
        assertTrue(CommandPolicy.supports("chat/turn", "3.3.3"))
        assertTrue(CommandPolicy.supports("git/candidate", "dev"))
        assertEquals("unsupported_version", code { CommandPolicy.requireVersion("offsite/get", "3.3.5") })
    }

    @Test fun serviceCallsOnlyReachGrowControls() {
        // Only an allowed domain, service and entity get through. toggle, switch.kitchen, the
        // input_boolean domain and an entity_id placed in the data each give unsupported_service.
        val call = CommandPolicy.serviceEnvelope(7, "switch", "turn_on", "switch.tasmota_162", JSONObject())
        assertEquals("switch.tasmota_162", call.getJSONObject("target").getJSONArray("entity_id").getString(0))
        assertEquals("unsupported_service", code { CommandPolicy.serviceEnvelope(8, "switch", "toggle", "switch.tasmota_162", JSONObject()) })
        assertEquals("unsupported_service", code { CommandPolicy.serviceEnvelope(9, "switch", "turn_on", "switch.kitchen", JSONObject()) })
        assertEquals("unsupported_service", code { CommandPolicy.serviceEnvelope(10, "input_boolean", "turn_on", "switch.tasmota_162", JSONObject()) })
        assertEquals("unsupported_service", code { CommandPolicy.serviceEnvelope(11, "switch", "turn_on", "switch.tasmota_162", JSONObject().put("entity_id", "switch.kitchen")) })
    }
}
