/*
 * Copies an OkHttp response body into a caller-supplied stream on the IO dispatcher and returns
 * the number of bytes written, throwing a too_large ApiException once the running total passes the
 * ceiling.
 */
package com.calrenia.app.core.net

import com.calrenia.app.data.ApiException

import java.io.OutputStream

import kotlin.io.use

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import okhttp3.ResponseBody

/** Drain a response body into [destination] under the byte ceiling. */
internal suspend fun transferBody(
    body: ResponseBody,
    maxBytes: Long,
    destination: OutputStream,
): Long = withContext(Dispatchers.IO) {
    body.byteStream().use { input ->
        val buffer = ByteArray(16 * 1024)
        var total = 0L
        while (true) {
            // Checks for cancellation before each read, so a cancelled caller stops the copy.
            coroutineContext.ensureActive()
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            // The check runs before writing: with maxBytes 100 and two 64-byte reads, the total
            // reaches 128 and throws, so only the first 64 bytes reach destination.
            if (total > maxBytes) {
                throw ApiException(
                    "too_large",
                    "Save this file directly to a destination; it is too large to hold in memory.",
                )
            }
            destination.write(buffer, 0, read)
        }
        destination.flush()
        total
    }
}
