/*
 * Checks a download response before streaming it: archived previews, failed statuses and oversized
 * declared lengths each raise an ApiException with a code. Only a response that passes all three
 * has its body handed to transferBody, whose byte count is returned.
 */
package com.calrenia.app.core.net

import com.calrenia.app.data.ApiException

import java.io.OutputStream

import okhttp3.HttpUrl
import okhttp3.Response

/**
 * Validate the response and stream it to [destination]. Returns the byte count.
 */
internal suspend fun transferResponse(
    response: Response,
    requestedUrl: HttpUrl,
    maxBytes: Long,
    destination: OutputStream,
): Long {
    // A 404 counts as archived only for a size=orig request under the grow_diary media path, so
    // other 404s fall through to not_found.
    val preview =
        response.header("X-Grow-Diary-Preview")?.trim() == "1" ||
            (response.code == 404 && requestedUrl.queryParameter("size") == "orig" &&
                requestedUrl.encodedPath.startsWith("/api/grow_diary/media/"))
    if (preview) {
        throw ApiException(
            "archived",
            "This photo is in the offsite archive. Load it from the archive first.",
        )
    }
    if (!response.isSuccessful) {
        val code = when (response.code) {
            401, 403 -> "unauthorized"
            404 -> "not_found"
            in 300 until 400 -> "unsafe_redirect"
            else -> "download_failed"
        }
        throw ApiException(code, "Download failed (HTTP ${response.code}). Refresh the library and try again.")
    }
    val body = response.body ?: throw ApiException("invalid_response", "The download was empty.")
    // contentLength is -1 when the length is unknown, so this check passes and transferBody
    // enforces the limit while streaming.
    if (body.contentLength() > maxBytes) {
        throw ApiException(
            "too_large",
            "Save this file directly to a destination; it is too large to hold in memory.",
        )
    }
    return transferBody(body, maxBytes, destination)
}
