/*
 * Loads one tent's climate history for a time window and turns it into climate chart data plus an
 * optional integer.
 */
package com.calrenia.app.ui.grow

import com.calrenia.app.ui.grow.charts.ClimateChartData

internal class RefreshClimateBlock(private val model: GrowViewModel, private val tent: TentConfig, private val start: Long, private val end: Long, private val range: ChartRange) {
    suspend fun run(): Pair<ClimateChartData, Int?> {
        // All four tent series come from one history request over start to end.
        val hist = model.loadHistory(listOf(tent.temp, tent.rh, tent.vpd, tent.activeTarget), start, end)
        return GrowCharts.climate(hist, tent, start, end, range.hours)
    }
}
