package com.calrenia.app.ui.grow

/** The controller health line. */
data class ControllerHealthView(
    val text: String,
    val healthy: Boolean,
)
