package com.calrenia.app.ui.grow

/** Camera entity and its availability. */
data class CameraView(val entityId: String, val name: String, val available: Boolean) {
    /**
     * Only the available flag decides this text, never entityId.
     */
    val stateText: String get() = if (available) "live" else "unavailable"
}
