/*
 * Names one power series with a Long color and its values.
 */
package com.calrenia.app.ui.grow.charts

data class PowerSeries(
    val name: String,
    val color: Long,
    val values: List<Double>,
)
