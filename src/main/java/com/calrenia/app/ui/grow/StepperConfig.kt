/*
 * Settings for one stepper, where icon can be omitted, falling back to None.
 */
package com.calrenia.app.ui.grow

data class StepperConfig(
    val entity: String,
    val label: String,
    val icon: StepIcon = StepIcon.None,
    val format: NumberFormat,
)
