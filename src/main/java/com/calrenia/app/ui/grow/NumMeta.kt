package com.calrenia.app.ui.grow

/**
 * Range, step and current value of a number entity; value may be null when it is unknown.
 */
data class NumMeta(
    val entity: String,
    val min: Double,
    val max: Double,
    val step: Double,
    val value: Double?,
)
