package com.calrenia.app.ui.grow

// One actuator's configuration; `power` is null where there is no power sensor.
data class DeviceConfig(
    val key: String,
    val entity: String,
    val power: String?,
    val name: String,
    val sub: String,
    val icon: DeviceIcon,
    val staleHonesty: Boolean = false,
)
