/*
 * Holds one tent's display state: each nullable temperature, humidity and VPD reading is paired
 * with preformatted text, alongside ring progress, light status, nested light and VPD views, and
 * band bounds.
 */
package com.calrenia.app.ui.grow

data class TentView(
    val id: TentId,
    val ringLabel: String,
    val stageChip: String,
    val temp: Double?, val tempText: String, val badge: String,
    val rh: Double?, val rhText: String,
    val vpd: Double?, val vpdText: String, val vpdTone: VpdTone,
    val vpdRangeText: String,
    val ringFraction: Float,
    val lightStatText: String, val lightStandby: Boolean,
    val light: TentLightView,
    val vpdBlock: VpdBlockView,
    // Lower and upper bounds of the VPD band.
    val bandMin: Double, val bandMax: Double,
)
