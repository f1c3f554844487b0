package com.calrenia.app.ui.grow

/** The exhaust readout + settings panel. */
data class ExhaustView(
    val automation: ToggleView,
    val steppers: List<StepperView>,
    val bloomNowText: String,
    val vegNowText: String,
    val autoNoteVisible: Boolean,
)
