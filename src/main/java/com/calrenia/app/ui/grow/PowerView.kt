/*
 * Holds display-ready power data: a nullable wattage beside preformatted texts, legend rows, the
 * chosen chart range, optional chart data and flags.
 */
package com.calrenia.app.ui.grow

import com.calrenia.app.ui.grow.charts.PowerChartData

data class PowerView(
    val totalWatts: Double?,
    val totalText: String,
    val costText: String,
    val legend: List<PowerLegendView>,
    val windowCostText: String,
    val graphExpanded: Boolean,
    val range: ChartRange,
    val chart: PowerChartData?,
    val loading: Boolean,
)
