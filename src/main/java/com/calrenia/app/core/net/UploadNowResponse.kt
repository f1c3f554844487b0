/*
 * Turns an upload's HTTP response into a JSON object. The body is read on the IO dispatcher, and
 * failure status codes are mapped to ApiException types.
 */
package com.calrenia.app.core.net

import com.calrenia.app.data.ApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Response
import org.json.JSONObject

internal class UploadNowResponse {
    suspend operator fun invoke(response: Response): JSONObject {
        // The body is read before the status check so that error replies can reuse its text.
        val raw = withContext(Dispatchers.IO) { response.body?.string().orEmpty() }
        if (!response.isSuccessful) {
            val type = when {
                response.code == 401 || response.code == 403 -> "unauthorized"
                response.code == 413 -> "too_large"
                response.code == 415 -> "unsupported_media"
                response.code == 400 -> "invalid_input"
                response.code == 503 -> "busy"
                response.code in 300..399 -> "unsafe_redirect"
                else -> "upload_failed"
            }
            // Server text is cut to 500 characters, and a blank body gives, for example, "Upload
            // failed (HTTP 502)."
            throw ApiException(type, raw.take(500).ifBlank { "Upload failed (HTTP ${response.code})." })
        }
        // A success body that is not a JSON object also fails, as invalid_response.
        return try { JSONObject(raw) } catch (_: Exception) {
            throw ApiException("invalid_response", "The server returned an invalid upload response.")
        }
    }
}
