/*
 * Collects decoded camera frames from a flow. Each emitted bitmap becomes the shown frame and sets
 * the status to Live. It also resets the failure counter, which it shares with its creator through
 * an IntRef.
 */
package com.calrenia.app.ui.grow.cameras

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class CameraLiveOutcomeCollector(
    private val failures: Ref.IntRef,
    private val frame: MutableState<ImageBitmap?>,
    private val status: MutableState<LiveStatus>,
) : FlowCollector<Bitmap> {
    override suspend fun emit(bitmap: Bitmap) {
        frame.value = bitmap.asImageBitmap()
        // A frame in hand means the live view is working again.
        status.value = LiveStatus.Live
        // A frame arrived, so the consecutive-failure count starts over.
        failures.element = 0
    }
}
