package com.calrenia.app.core.net

import android.graphics.Bitmap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import okhttp3.Call

/**
 * Streams a camera through the Home Assistant proxy as a cold [kotlinx.coroutines.flow.Flow] of decoded frames.
 *
 * Each collector opens its own connection on [streamHttp]. The pump closes the response when it finishes, and
 * closing the flow cancels the call in flight.
 */
internal fun HaConnection.cameraStream(entityId: String): Flow<Bitmap> = channelFlow {
    val url = cameraUrl("api/camera_proxy_stream", entityId)
    // The call in flight, so that closing the flow can cancel it.
    val activeCall = AtomicReference<Call?>()
    // The pump blocks in execute() and body reads, so it runs on IO.
    launch(Dispatchers.IO) {
        pumpCameraStream(this, url, activeCall, this@channelFlow)
    }

    // A blocked read only ends when the call is cancelled, so closing the flow must cancel the
    // call rather than wait for the pump.
    awaitClose { activeCall.get()?.cancel() }
}
