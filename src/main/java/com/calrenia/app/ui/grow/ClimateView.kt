package com.calrenia.app.ui.grow

import com.calrenia.app.ui.grow.charts.ClimateChartData

/** The climate card's view: the chart data (null when absent), a loading
 * flag, and the accuracy line. */
data class ClimateView(
    val range: ChartRange,
    val title: String,
    val data: ClimateChartData?,
    val loading: Boolean,
    val accuracy: AccuracyView,
)
