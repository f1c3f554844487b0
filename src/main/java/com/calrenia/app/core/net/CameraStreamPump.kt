/*
 * Opens a bearer-authenticated camera stream request, reads frames from the response with
 * MjpegReader and sends each decoded bitmap into the flow's channel. The loop runs at most twice,
 * because a first 401 closes that response, renews the token and reopens, while any later failure
 * becomes an ApiException with a code. The current Call goes into activeCall so the flow's close
 * handler can cancel it, which makes a blocked read throw IOException.
 */
package com.calrenia.app.core.net

import android.graphics.Bitmap
import com.calrenia.app.data.ApiException
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.Request

internal suspend fun HaConnection.pumpCameraStream(
    scope: CoroutineScope,
    url: HttpUrl,
    activeCall: AtomicReference<Call?>,
    channel: ProducerScope<Bitmap>,
) {
    var accessToken = bearer()
    var renewed = false
    while (true) {
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $accessToken")
            .build()
        val call = streamHttp.newCall(request)
        activeCall.set(call)
        // If the scope was already cancelled before the call was stored, the close handler may have
        // missed it, so cancel it here.
        if (!scope.isActive) call.cancel()
        val response = try {
            call.execute()
        } catch (failure: IOException) {
            // When the IOException came from cancelling the call, this rethrows cancellation
            // instead of reporting a network error.
            scope.ensureActive()
            throw ApiException("network", "The camera stream could not be opened.")
        }

        // Handles every response except the first 401, so a second 401 after renewal ends in the
        // unauthorized error.
        if (response.code != 401 || renewed) {
            response.use { answered ->
                if (!answered.isSuccessful) {
                    throw ApiException(
                        if (answered.code == 401 || answered.code == 403) {
                            "unauthorized"
                        } else if (answered.code == 404) {
                            "not_found"
                        } else {
                            "unavailable"
                        },
                        "The camera stream is unavailable (HTTP ${answered.code}).",
                    )
                }

                val body = answered.body ?: throw ApiException(
                    "invalid_response",
                    "The camera stream was empty.",
                )
                val reader = MjpegReader(
                    body.source(),
                    answered.header("Content-Type"),
                )
                try {
                    while (scope.isActive) {
                        // A null frame ends the loop, and the channel is then closed normally.
                        val frame = reader.nextFrame() ?: break
                        // Frames the decoder returns null for are skipped rather than ending the
                        // stream.
                        frameDecoder(frame)?.let { channel.send(it) }
                    }
                } catch (failure: IOException) {
                    scope.ensureActive()
                    throw ApiException("stream_failed", "The camera stream was interrupted.")
                }
            }
            channel.close()
            return
        }

        // A first 401 means the token expired: renew it once and reopen.
        response.close()
        accessToken = renewedBearer(accessToken)
        // Caps renewal at one attempt per collection.
        renewed = true
    }
}
