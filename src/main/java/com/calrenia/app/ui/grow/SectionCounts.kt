package com.calrenia.app.ui.grow

/** Count texts for each section. */
data class SectionCounts(
    val fans: String,
    val exhaustControls: String,
    val switches: String,
    val rooms: String,
    val cameras: String,
    val supplementalLights: String = "",
)
