package com.calrenia.app.ui.grow.cameras

import com.calrenia.app.data.Gateway
import com.calrenia.app.ui.grow.CameraView

// Fetches the current still image of the camera through the gateway.
suspend fun fetchCameraStill(
    gateway: Gateway,
    camera: CameraView,
): ByteArray = gateway.cameraStill(camera.entityId)
