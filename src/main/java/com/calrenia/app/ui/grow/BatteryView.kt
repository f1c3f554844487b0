package com.calrenia.app.ui.grow

/** Battery level as shown on the Grow screen; [percent] may be null. */
data class BatteryView(
    val name: String,
    val percent: Int?,
    val percentText: String,
    val statusText: String,
    val tier: BatteryTier,
    val fill: Float,
)
