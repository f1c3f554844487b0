package com.calrenia.app.ui.grow.sections

/**
 * How a stepper cell fits its big ±value row inside the cell width: the scale
 * of the numeral, the row's horizontal padding, and whether the unit label is
 * rendered under the row instead of beside it.
 */
data class StepperValueFit(val scale: Float, val padding: Int, val unitBelow: Boolean)
