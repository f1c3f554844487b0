/*
 * Holds one climate value at x, with its low–high bounds and sample count.
 */
package com.calrenia.app.ui

private data class ClimatePoint(
    val x: Double,
    val value: Double,
    val label: String,
    val low: Double,
    val high: Double,
    val samples: Long,
)
