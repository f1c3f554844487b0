/*
 * Holds raw device facts and derives a display name from the model.
 */
package com.calrenia.app.alerts

/**
 * Raw device facts.
 */
data class DeviceInfo(
    val deviceId: String,
    val appVersion: String,
    val manufacturer: String,
    val model: String,
    val osVersion: String,
) {
    /**
     * A blank model falls back to "Android", giving "CalreNia Android".
     */
    val deviceName: String
        get() = "CalreNia ${model.ifBlank { "Android" }}".trim()
}
