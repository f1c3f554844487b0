package com.calrenia.app.ui.grow

// One actuator row. A device with no power sensor gets an em-dash power
// figure, never a zero.
data class DeviceView(
    val key: String,
    val name: String,
    val sub: String,
    val entity: String,
    val powerEntity: String?,
    val icon: DeviceIcon,
    val on: Boolean,
    val staged: Boolean,
    val unavailable: Boolean,
    val powerValue: String,
    val hasPowerSensor: Boolean,
    val powerStale: Boolean,
    val historyExpanded: Boolean,
) {
    /**
     * Ignores powerValue without a sensor, and powerStale never changes it; e.g. "12.5" shows
     * "12.5 W".
     */
    val powerText: String get() = if (hasPowerSensor) "$powerValue W" else "—"
}
