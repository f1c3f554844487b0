/*
 * Renders the camera grid item of a lazy list, passing the gateway, GrowState cameras and
 * open-camera callback straight to CamerasGrid.
 */
package com.calrenia.app.ui.grow

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calrenia.app.ui.grow.sections.CamerasGrid

internal class GrowCamerasItem(
    private val gateway: com.calrenia.app.data.Gateway,
    private val state: GrowState,
    private val onOpenCamera: (CameraView) -> Unit,
    private val camerasSuspended: Boolean,
) : LazyItemContent {
    @Composable
    override fun LazyItemScope.invoke() {
        CamerasGrid(gateway, state.cameras, onOpenCamera, suspended = camerasSuspended)
    }
}
