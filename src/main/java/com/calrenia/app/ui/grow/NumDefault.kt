package com.calrenia.app.ui.grow

/** Range/step defaults of a number entity. */
data class NumDefault(val min: Double, val max: Double, val step: Double)
