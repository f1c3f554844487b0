/*
 * Checks how raw entity states become the Grow tab's view state, and the chart arithmetic behind
 * it, under Robolectric. The first test passes both tents' sensors through GrowModel.derive with
 * the Veg stage selected, then reads the formatted texts, tones, stage badges and flags. The other
 * two tests call GrowCharts and ChartMath directly. They check time within target, the bucketing
 * of the climate window and how switch history turns into on/off spans.
 */
package com.calrenia.app.ui.grow

import com.calrenia.app.data.HistoryPoint
import com.calrenia.app.ui.grow.charts.ChartMath
import com.calrenia.app.ui.grow.charts.SeriesPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GrowModelTest {
    /**
     * Formatting traced from the inputs: temperature 24.46 becomes "24.5" (one decimal), humidity
     * 61.4 rounds to "61", VPD 1.234 and 1.9 become "1.23" and "1.90" (two decimals), and light
     * power 123.4 becomes "123". VPD 1.234 against a target of 1.0 counts as out of band.
     */
    @Test fun tentViewShowsThatTentsClimate() {
        val entities = entityMap(
            entity("sensor.veg_tent_temperatur", "24.46"),
            entity("sensor.veg_tent_luftfeuchtigkeit", "61.4"),
            entity("sensor.veg_tent_vpd", "1.234"),
            entity("input_number.veg_target_vpd", "1.0"),
            entity("sensor.bloom_tent_temperatur", "27.0"),
            entity("sensor.bloom_tent_luftfeuchtigkeit", "48"),
            entity("sensor.bloom_tent_vpd", "1.9"),
            entity("switch.tasmota_162", "on"),
            entity("sensor.tasmota_162_power", "123.4"),
        )
        // Only the stage in the initial GrowUiState decides which tent state.tent returns;
        // state.tents still holds both tents.
        val state = GrowModel.derive(entities, emptyMap(), false, 0L, GrowUiState(stage = TentId.Veg))
        val veg = state.tent
        assertEquals(listOf("24.5", "61", "1.23"), listOf(veg.tempText, veg.rhText, veg.vpdText))
        assertEquals("VEG · TEMPERATURE", veg.ringLabel)
        assertEquals(VpdTone.OutOfBand, veg.vpdTone)
        assertEquals("123", veg.lightStatText)
        val bloom = state.tents.getValue(TentId.Bloom)
        assertEquals(listOf("27.0", "48", "1.90"), listOf(bloom.tempText, bloom.rhText, bloom.vpdText))
        // The stage tabs carry each tent's temperature with a degree sign, Veg first, then Bloom.
        assertEquals(listOf("24.5°", "27.0°"), state.stageTabs.map { it.badge })
        assertTrue(state.hasData)
        // With sensor readings present, hasData is true. With this entity set, setupFound and the
        // pending-changes bar both stay off.
        assertFalse(state.sections.setupFound)
        assertFalse(state.bar.visible)
    }

    @Test fun timeWithinTargetWeighsSpans() {
        // vpd 1.0 against target 1.05 for the first 60 s, then 1.3 (off target) for 20 s.
        val vpd = listOf(HistoryPoint(0.0, "1.0", 1.0), HistoryPoint(60.0, "1.3", 1.3))
        val target = listOf(HistoryPoint(-10.0, "1.05", 1.05))
        // Worked: the target 1.05 starts before the window at -10 s and carries into it. VPD 1.0
        // counts as within target for 60 s, and 1.3 is off target for the last 20 s, so 60 of 80 s
        // gives 75. With no target history the result is null, not 0.
        assertEquals(75, GrowCharts.timeWithinTarget(vpd, target, 0.0, 80.0))
        assertEquals(null, GrowCharts.timeWithinTarget(vpd, emptyList(), 0.0, 80.0))
    }

    @Test fun climateWindowSpansTheRange() {
        val endMs = 100_000_000L
        val startMs = endMs - ChartRange.H6.hours * 3_600_000L
        val tent = GrowConfig.tent(TentId.Bloom)
        val history = mapOf(
            tent.vpd to listOf(HistoryPoint(startMs / 1000.0, "1.4", 1.4)),
            tent.activeTarget to listOf(HistoryPoint(startMs / 1000.0, "1.45", 1.45)),
        )
        // The window starts ChartRange.H6.hours hours before endMs. VPD 1.4 against target 1.45
        // holds for the whole window, which yields accuracy 100. The result has 48 VPD points, and
        // the last one sits exactly at the window end. Temperature has no history, so every
        // temperature point carries a null value.
        val (data, accuracy) = GrowCharts.climate(history, tent, startMs, endMs, ChartRange.H6.hours)
        assertEquals(startMs / 1000.0 to endMs / 1000.0, data.startTs to data.endTs)
        assertEquals(48, data.vpd.size)
        assertEquals(endMs / 1000.0, data.vpd.last().ts, 0.0)
        assertTrue(data.temp.all { it.value == null })
        assertEquals(100, accuracy)
        // A switch's state before the window carries into it.
        val spans = ChartMath.switchSpans(listOf(SeriesPoint(5.0, 1.0), SeriesPoint(12.0, 0.0)), 10.0, 20.0)
        assertEquals(listOf(ChartMath.SwitchSpan(10.0, 12.0, true), ChartMath.SwitchSpan(12.0, 20.0, false)), spans)
    }
}
