package com.calrenia.app.ui.grow

/** The light sub-row: master switch, name, power draw and timed-window summary. */
data class SupplementalLightRowView(
    val toggle: ToggleView,
    val name: String,
    val powerText: String,
    val powerStale: Boolean,
    val windowsText: String
)
