package com.calrenia.app.core.net

import org.json.JSONObject

/**
 * Upload and message size limits, read from the server config with local bounds, plus the
 * photo-specific cap.
 */
object UploadLimits {

    /**
     * Multiply a limit in MB by this to get bytes, e.g. 96 MB = 100_663_296 bytes.
     */
    const val MB = 1024L * 1024
    const val IN_MEMORY_MAX_MB = 96
    /**
     * Photos share the in-memory cap, e.g. a server limit of 2048 gives photos 96.
     */
    const val PHOTO_MAX_MB = IN_MEMORY_MAX_MB
    const val PHOTO_MAX_PIXELS: Long = 40_000_000

    /** Fallback when the config carries no `max_upload_mb`. */
    const val DEFAULT_MAX_UPLOAD_MB = 2048

    const val MIN_UPLOAD_MB = 1

    const val MAX_UPLOAD_MB = 16384

    /** Default and bounds for `max_message_chars`. */
    const val DEFAULT_MAX_MESSAGE_CHARS = 200_000
    const val MAX_MESSAGE_CHARS = 2_000_000
    const val MIN_MESSAGE_CHARS = 1_000
    private val photoMimes = setOf(
        "image/jpeg", "image/jpg", "image/png", "image/gif", "image/webp", "image/bmp", "image/x-ms-bmp",
    )

    /**
     * Parameters after ';' and letter case are ignored, so "Image/PNG; x=1" counts as a photo.
     */
    fun isPhotoMime(mime: String): Boolean = mime.substringBefore(';').trim().lowercase() in photoMimes

    /** A photo is held to the lower of the given cap and [PHOTO_MAX_MB]. */
    fun limitMb(mime: String, maxUploadMb: Int): Int =
        if (isPhotoMime(mime)) maxUploadMb.coerceAtMost(PHOTO_MAX_MB) else maxUploadMb

    /** The over-size message for the given limit. */
    fun tooLargeMessage(mime: String, limitMb: Int): String = if (isPhotoMime(mime)) {
        "Photos can be up to $limitMb MB."
    } else {
        "This server accepts files up to $limitMb MB."
    }

    /** Config → global upload cap (MiB). Absent values fall back to [DEFAULT_MAX_UPLOAD_MB]. */
    fun uploadMb(config: JSONObject): Int =
        config.optInt("max_upload_mb", DEFAULT_MAX_UPLOAD_MB).coerceIn(MIN_UPLOAD_MB, MAX_UPLOAD_MB)

    /**
     * Out-of-range values are clamped, e.g. 500 becomes 1_000 and 5_000_000 becomes 2_000_000.
     */
    fun messageChars(config: JSONObject): Int =
        config.optInt("max_message_chars", DEFAULT_MAX_MESSAGE_CHARS).coerceIn(MIN_MESSAGE_CHARS, MAX_MESSAGE_CHARS)
}
