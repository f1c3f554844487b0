package com.calrenia.app.core.net

import okio.BufferedSource
import okio.ByteString.Companion.encodeUtf8

/**
 * Reads the JPEG frames of a `multipart/x-mixed-replace` stream, one part at a time. A part with a
 * Content-Length is read by its length, any other up to the next boundary.
 */
internal class MjpegReader(private val source: BufferedSource, contentType: String?) {
    private val boundary = ("\r\n--" + boundaryOf(contentType)).encodeUtf8()

    /** The next frame's bytes, or null at the end of the stream. */
    fun nextFrame(): ByteArray? {
        // Skips to the part's boundary line, then reads its headers up to the blank line.
        do {
            val line = source.readUtf8Line() ?: return null
        } while (!line.startsWith("--"))
        var length = -1L
        while (true) {
            val header = source.readUtf8Line() ?: return null
            if (header.isEmpty()) break
            if (header.substringBefore(':').trim().equals("Content-Length", ignoreCase = true)) {
                length = header.substringAfter(':').trim().toLongOrNull() ?: -1L
            }
        }
        if (length >= 0) return if (source.request(length)) source.readByteArray(length) else null
        val end = source.indexOf(boundary)
        return if (end < 0) null else source.readByteArray(end)
    }

    private companion object {
        /** The boundary parameter without quotes or leading dashes; "" when it is missing. */
        fun boundaryOf(contentType: String?): String = contentType.orEmpty().split(';')
            .map { it.trim() }
            .firstOrNull { it.startsWith("boundary=", ignoreCase = true) }
            ?.substringAfter('=')?.trim('"')?.removePrefix("--").orEmpty()
    }
}
