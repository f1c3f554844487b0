package com.calrenia.app.core.net

// This file issues still-picture requests through the Home Assistant proxy.

/**
 * Returns a suspending fetch of one still picture from a camera through the Home Assistant proxy,
 * as the raw downloaded bytes.
 */
internal fun HaConnection.cameraStill(entityId: String): suspend () -> ByteArray = { cameraStillNow(entityId) }
