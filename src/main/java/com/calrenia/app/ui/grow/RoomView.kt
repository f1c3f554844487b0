package com.calrenia.app.ui.grow

import com.calrenia.app.ui.theme.RgTone

/** Render model for one room. */
data class RoomView(
    val entityId: String,
    val name: String,
    val statusText: String,
    val tone: RgTone,
    val humidityText: String,
    val temperatureText: String,
    val humidifier: RoomDeviceView?,
    val dehumidifier: RoomDeviceView?,
    val target: RoomTargetView?,
    val bandText: String,
    val footText: String,
    val footIsError: Boolean,
)
