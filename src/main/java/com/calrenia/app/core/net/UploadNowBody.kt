/*
 * Streams a file as a one-shot OkHttp request body in 16 KiB chunks. Between reads it checks the
 * optional job for cancellation and checks the running byte count against the upload cap and the
 * declared size.
 */
package com.calrenia.app.core.net

import com.calrenia.app.data.ApiException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okio.BufferedSink
import java.io.InputStream

internal class UploadNowBody(
    private val mime: String,
    private val size: Long?,
    private val openInput: () -> InputStream,
    private val job: Job?,
    private val maxBytes: Long,
    private val limitMb: Int,
) : RequestBody() {
    /**
     * A mime without a slash, such as "pdf", falls back to application/octet-stream.
     */
    override fun contentType(): MediaType? = (mime.takeIf { it.contains('/') } ?: "application/octet-stream").toMediaTypeOrNull()
    /**
     * -1 tells OkHttp the length is unknown when no size was given.
     */
    override fun contentLength(): Long = size ?: -1L
    /**
     * Tells OkHttp not to call writeTo a second time, for example on a retry.
     */
    override fun isOneShot(): Boolean = true

    // Streams the input once, enforcing the upload limit and checking the file against its declared size.
    override fun writeTo(sink: BufferedSink) {
        val input = openInput()
        input.use {
            val buffer = ByteArray(16 * 1024)
            var written = 0L
            while (true) {
                job?.ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                written += read
                // The check runs after counting but before writing, so the chunk that crosses
                // maxBytes is never sent.
                if (written > maxBytes) throw ApiException("too_large", UploadLimits.tooLargeMessage(mime, limitMb))
                // A file that grows past its declared size fails at once, while a file that shrank
                // is caught after the loop by the != check.
                if (this.size != null && written > this.size) {
                    throw ApiException("invalid_input", "This file changed while it was being uploaded. Select it again.")
                }
                sink.write(buffer, 0, read)
            }
            // An empty stream fails even when no size was declared.
            if (written == 0L) throw ApiException("invalid_input", "The file is empty.")
            if (this.size != null && written != this.size) {
                throw ApiException("invalid_input", "This file changed while it was being uploaded. Select it again.")
            }
        }
    }
}
