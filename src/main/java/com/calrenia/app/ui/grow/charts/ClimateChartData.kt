/*
 * Holds the four climate series with their shared start and end timestamps, a band range and an
 * hour count.
 */
package com.calrenia.app.ui.grow.charts

data class ClimateChartData(
    val temp: List<SeriesPoint>,
    val rh: List<SeriesPoint>,
    val vpd: List<SeriesPoint>,
    val target: List<SeriesPoint>,
    val startTs: Double,
    val endTs: Double,
    val bandMin: Double,
    val bandMax: Double,
    val hours: Int,
)
