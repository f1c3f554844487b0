package com.calrenia.app.ui.grow

/** A supplemental-light section as renderable state. */
data class SupplementalLightView(
    val key: String,
    val title: String,
    val sub: String,
    val icon: DeviceIcon,
    val collapsed: Boolean,
    val enable: ToggleView,
    val light: SupplementalLightRowView,
    val timers: List<TimeFieldView>
)
