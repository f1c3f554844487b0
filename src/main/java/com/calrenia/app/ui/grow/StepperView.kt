package com.calrenia.app.ui.grow

/** Resolved render model for one stepper. */
data class StepperView(
    val entity: String,
    val label: String,
    val icon: StepIcon,
    val valueText: String,
    val unit: String,
    val staged: Boolean,
    val canDecrement: Boolean,
    val canIncrement: Boolean,
)
