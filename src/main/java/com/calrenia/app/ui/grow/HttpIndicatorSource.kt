package com.calrenia.app.ui.grow

import com.calrenia.app.data.safeServerLink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

/**
 * Reads /local/calrenia-custom.json from the server. A non-successful HTTP response yields an empty
 * string; transport errors, oversized bodies and blank bodies throw.
 *
 * @param client the HTTP client; defaults to a shared client.
 */
class HttpIndicatorSource(private val client: OkHttpClient = DEFAULT_CLIENT) : IndicatorSource {

    override suspend fun load(serverUrl: String): String = withContext(Dispatchers.IO) {
        // The timestamp gives each request a new URL, so caches keyed on the URL cannot answer it.
        val link = safeServerLink(
            serverUrl,
            "/local/calrenia-custom.json?t=${System.currentTimeMillis()}",
        ) ?: throw IllegalArgumentException("No server address")

        client.newCall(
            Request.Builder().url(link).header("Cache-Control", "no-store").build(),
        ).execute().use { response ->
            // Any non-successful response counts as no indicators
            if (!response.isSuccessful) return@withContext ""
            val body = response.body ?: return@withContext ""

            // Refuse anything beyond 64 KB instead of reading it all into memory.
            if (body.contentLength() > MAX_BYTES) {
                throw IOException("Indicator file is too large")
            }
            body.byteStream().use { input ->
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(8 * 1024)
                var read: Int
                // contentLength() is -1 when the length is unknown, so size is also checked while
                // reading; read returns -1 at end of stream.
                while (input.read(chunk).also { read = it } >= 0) {
                    buffer.write(chunk, 0, read)
                    // Checked per chunk, so at most one 8 KB chunk past the limit is buffered
                    // before throwing.
                    if (buffer.size() > MAX_BYTES) {
                        throw IOException("Indicator file is too large")
                    }
                }
                val text = buffer.toString(Charsets.UTF_8.name())
                // A blank body is treated as a failed read, not as an empty list.
                if (text.isBlank()) throw IOException("Indicator file is empty")
                text
            }
        }
    }

    private companion object {
        /**
         * 64 * 1024 = 65,536 bytes.
         */
        const val MAX_BYTES = 64 * 1024L

        // Shared default client: 10 s connect and read timeouts, redirects are not followed.
        val DEFAULT_CLIENT: OkHttpClient by lazy {
            // With redirects off, a 3xx reply is not successful and load returns "".
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .followRedirects(false)
                .build()
        }
    }
}
