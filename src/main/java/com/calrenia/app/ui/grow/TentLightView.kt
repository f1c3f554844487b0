/*
 * Groups a light's toggle, texts and on and off time fields into one immutable value.
 */
package com.calrenia.app.ui.grow

data class TentLightView(
    val toggle: ToggleView,
    val name: String,
    val powerText: String,
    val photoperiodText: String,
    val onTime: TimeFieldView,
    val offTime: TimeFieldView,
)
