package com.calrenia.app.core.net

import com.calrenia.app.data.ApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Response

/**
 * 16 × 1024 × 1024 = 16,777,216 bytes.
 */
internal const val MAX_CAMERA_FRAME_BYTES = 16L * 1024 * 1024

/** Turns a proxy response into the picture bytes, mapping an HTTP failure to a code the UI can act on. */
internal suspend fun handleCameraStillResponse(response: Response): ByteArray {
    if (!response.isSuccessful) {
        val code = when (response.code) {
            401, 403 -> "unauthorized"
            404 -> "not_found"
            in 500..599 -> "unavailable"
            else -> "download_failed"
        }
        throw ApiException(code, "The camera picture is unavailable (HTTP ${response.code}).")
    }

    val body = response.body ?: throw ApiException("invalid_response", "The camera picture was empty.")
    // OkHttp reports -1 when the length is unknown, so this only rejects a declared oversize and
    // streaming enforces the rest.
    if (body.contentLength() > MAX_CAMERA_FRAME_BYTES) {
        throw ApiException("too_large", "The camera picture is too large.")
    }

    // Reading blocks on the socket, so it runs on IO.
    return withContext(Dispatchers.IO) { readCameraStill(body) }
}
