/*
 * Drives EntityStore through snapshot, change and removal payloads and reads its entities flow
 * after each apply call. It then feeds HistoryCodec rows in several shapes and checks that encode
 * followed by parse gives back the same series.
 */
package com.calrenia.app.core.net

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EntityStoreTest {
    @Test fun appliesSnapshotsChangesAndRemovals() {
        val store = EntityStore()
        store.apply(JSONObject("""{"a":{"sensor.t":{"s":"21.5","a":{"unit":"°C","x":1},"lc":100.0},"light.l":{"s":"on","lc":5}}}"""), replace = true)
        assertEquals(21.5, store.entities.value["sensor.t"]!!.numeric!!, 0.0)
        assertEquals(100.0, store.entities.value["sensor.t"]!!.lastUpdated, 0.0)
        // Under "c", "+" merges state, attributes and lc, and "-" drops attribute x. The change
        // for an id the store lacks adds no entity, and "r" removes light.l.
        store.apply(JSONObject("""{"c":{"sensor.t":{"+":{"s":"22","a":{"y":2},"lc":200},"-":{"a":["x"]}},"sensor.unknown":{"+":{"s":"1"}}},"r":["light.l"]}"""))
        val t = store.entities.value["sensor.t"]!!
        assertEquals("22", t.state)
        assertEquals(2, t.attributes.getInt("y"))
        assertFalse(t.attributes.has("x"))
        assertEquals(200.0, t.lastUpdated, 0.0)
        assertEquals(setOf("sensor.t"), store.entities.value.keys)
        // A replace snapshot drops every entity it does not list.
        store.apply(JSONObject("""{"a":{"switch.s":{"s":"off"}}}"""), replace = true)
        assertEquals(setOf("switch.s"), store.entities.value.keys)
    }

    @Test fun readsHistoryRowsInEveryShape() {
        val result = JSONObject("""{"sensor.t":[{"s":"2","lu":20},{"state":"1","last_changed":"1970-01-01T00:00:10+00:00"},{"s":"x"},{"s":"NaN","lc":30}]}""")
        val series = HistoryCodec.parse(result, listOf("sensor.t", "sensor.none"))["sensor.t"]!!
        // Rows are ordered by the time taken from lu, lc or the ISO last_changed string, and the
        // row with no time is left out. The "NaN" state keeps its row at 30 but with a null value.
        assertEquals(listOf(10.0, 20.0, 30.0), series.map { it.ts })
        assertEquals(1.0, series[0].value!!, 0.0)
        assertNull(series[2].value)
        // A result that is not a JSON object gives an empty list for each requested id instead of
        // throwing.
        assertEquals(emptyList<Any>(), HistoryCodec.parse("oops", listOf("sensor.none"))["sensor.none"])
        assertEquals(series, HistoryCodec.parse(HistoryCodec.encode(mapOf("sensor.t" to series)), listOf("sensor.t"))["sensor.t"])
    }
}
