package com.calrenia.app.core.net

import com.calrenia.app.data.ApiException
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.ResponseBody

/**
 * Reads at most [MAX_CAMERA_FRAME_BYTES] of the picture. Checking the `Content-Length` is not enough
 * on its own, since the length may be missing, so the size is also enforced while streaming.
 * Cancellation is checked before each buffer is read.
 */
internal suspend fun readCameraStill(body: ResponseBody): ByteArray {
    // Frames are buffered whole in memory; the streaming cap below bounds the buffer's size.
    val output = ByteArrayOutputStream()
    body.byteStream().use { input ->
        val chunk = ByteArray(16 * 1024)
        var total = 0L
        while (true) {
            // Throws CancellationException between reads if the caller was cancelled.
            currentCoroutineContext().ensureActive()
            val read = input.read(chunk)
            if (read < 0) break

            total += read.toLong()
            // The check runs before writing, so a picture of exactly the cap is accepted and the
            // buffer never grows past it.
            if (total > MAX_CAMERA_FRAME_BYTES) {
                throw ApiException("too_large", "The camera picture is too large.")
            }

            output.write(chunk, 0, read)
        }
    }

    return output.toByteArray()
}
