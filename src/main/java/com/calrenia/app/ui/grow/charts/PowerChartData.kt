/*
 * Holds timestamped power series together with totals and per-hour costs.
 */
package com.calrenia.app.ui.grow.charts

data class PowerChartData(
    val timestamps: List<Double>,
    val series: List<PowerSeries>,
    val totals: List<Double>,
    val costPerHour: List<Double>,
    val hours: Int,
) {
    val isEmpty: Boolean get() = totals.none { it > 0.0 }
    /**
     * Adds 8% headroom, so a peak total of 500.0 gives 540.0 and empty totals give 0.0.
     */
    val yMax: Double get() = (totals.maxOrNull() ?: 0.0) * 1.08
}
