package com.calrenia.app.ui.grow

import com.calrenia.app.ui.grow.charts.SeriesPoint

/** Chart data for a switch entity's history over a time range. */
data class SwitchHistoryView(
    val entityId: String,
    val range: ChartRange,
    val points: List<SeriesPoint>?,
    val startTs: Double,
    val endTs: Double,
    val loading: Boolean
)
