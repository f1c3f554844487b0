package com.calrenia.app.data

import android.graphics.Bitmap
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

/** Empty state map shared by gateways with no live subscriptions. Never mutated. */
private val noEntities: StateFlow<Map<String, EntityState>> = MutableStateFlow(emptyMap())

internal fun readBoundedUpload(
    openInput: () -> InputStream,
    maxBytes: Long,
    tooLarge: String = "This file exceeds the available upload limit.",
): ByteArray {
    val bytes =
        openInput().use { input ->
            val output = java.io.ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            var total = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // The check comes before the write, so output never holds more than maxBytes. On
                // throw, use still closes the stream.
                if (total > maxBytes) throw ApiException("too_large", tooLarge)
                output.write(buffer, 0, read)
            }
            // An empty input is only detected after a full read, because a declared size may be
            // absent.
            if (total == 0L) throw ApiException("invalid_input", "The file is empty.")
            output.toByteArray()
        }
    return bytes
}

/** A connected server. */
interface Gateway {
    val session: StateFlow<Session>

    /** AI configuration; null when the gateway provides none. */
    val aiConfiguration: StateFlow<AiConfiguration>?
        get() = null

    /** Snapshot of entity states; empty by default. */
    val entities: StateFlow<Map<String, EntityState>>
        get() = noEntities

    val maxMessageChars: Int
        get() = com.calrenia.app.core.net.UploadLimits.DEFAULT_MAX_MESSAGE_CHARS

    /** One-shot server call by name. */
    suspend fun call(name: String, data: JSONObject = JSONObject()): Any?

    /** Runs a service on an entity; unavailable by default. */
    suspend fun callService(
        domain: String,
        service: String,
        entityId: String,
        data: JSONObject = JSONObject(),
    ): JSONObject = throw ApiException("unavailable", "Device control is unavailable in this session.")

    /** Fetches one camera still; unavailable by default. */
    suspend fun cameraStill(entityId: String): ByteArray =
        throw ApiException("unavailable", "Camera pictures are unavailable in this session.")

    /** Camera frames; empty by default. */
    fun cameraStream(entityId: String): Flow<Bitmap> = emptyFlow()

    /** Subscribes to a stream; onEvent receives each message. Returns a handle. */
    suspend fun stream(data: JSONObject, onEvent: (JSONObject) -> Unit): Int

    /** Live state subscription for the given entity ids. Returns a handle. */
    suspend fun subscribeEntities(ids: List<String>, onEvent: (JSONObject) -> Unit): Int

    suspend fun unsubscribe(handle: Int)

    /** State history per entity; empty by default. */
    suspend fun history(
        entityIds: List<String>,
        startMs: Long,
        endMs: Long,
    ): Map<String, List<HistoryPoint>> = emptyMap()

    /** Shared stream of server events. */
    val changes: SharedFlow<JSONObject>

    /** Uploads a file, optionally tied to an event and a subject. */
    suspend fun upload(
        bytes: ByteArray,
        name: String,
        mime: String,
        eventId: String? = null,
        subjectId: String? = null,
    ): org.json.JSONObject

    /** Maximum upload size in megabytes. */
    val uploadLimitMb: Int
        get() = com.calrenia.app.core.net.UploadLimits.DEFAULT_MAX_UPLOAD_MB

    /**
     * Reads the input within the upload limits and uploads it; the limit depends on the mime type.
     */
    suspend fun uploadFrom(
        name: String,
        mime: String,
        size: Long?,
        openInput: () -> InputStream,
        eventId: String? = null,
        subjectId: String? = null,
    ): JSONObject {
        val limitMb = com.calrenia.app.core.net.UploadLimits.limitMb(mime, uploadLimitMb)
        // The Long operands keep this from overflowing. 2048 MB as Int arithmetic would overflow,
        // but here it gives 2,147,483,648 bytes.
        val limit = limitMb * com.calrenia.app.core.net.UploadLimits.MB
        // A null size means the length is unknown, so only readBoundedUpload enforces the limits.
        // A declared size fails fast here, before the input is opened.
        if (size != null && size <= 0) throw ApiException("invalid_input", "The file is empty.")
        if (size != null && size > limit) {
            throw ApiException("too_large", com.calrenia.app.core.net.UploadLimits.tooLargeMessage(mime, limitMb))
        }
        // This cap applies even when the mime limit is larger. With the default 2048 MB limit, a
        // declared 100 MB file is still rejected here, before any reading.
        if (size != null && size > com.calrenia.app.core.net.UploadLimits.IN_MEMORY_MAX_MB * com.calrenia.app.core.net.UploadLimits.MB) {
            throw ApiException("too_large", "Files over 96 MB cannot be uploaded in this session.")
        }
        // Reading is capped at the smaller of the limit and 96 MB.
        return upload(
            readBoundedUpload(openInput, limit.coerceAtMost(com.calrenia.app.core.net.UploadLimits.IN_MEMORY_MAX_MB * com.calrenia.app.core.net.UploadLimits.MB),
                com.calrenia.app.core.net.UploadLimits.tooLargeMessage(mime, limitMb)),
            name, mime, eventId, subjectId,
        )
    }
    suspend fun download(path: String): ByteArray = throw ApiException("unavailable", "Downloads are unavailable in this session.")

    /** Writes a download into output and returns the number of bytes written. */
    suspend fun downloadTo(path: String, output: OutputStream): Long {
        // The default holds the whole download in memory before writing; the returned count equals
        // the array length.
        val bytes = download(path)
        output.write(bytes)
        return bytes.size.toLong()
    }

    /** Cached bytes for a media id, if any. */
    fun mediaBytes(id: String): ByteArray? = null

    /** Extra headers for image requests; empty by default. */
    fun imageRequestHeaders(url: String): Map<String, String> = emptyMap()

    /** A signed media URL; invalid ids never reach the signing endpoint. */
    suspend fun mediaUrl(id: String, size: String = "thumb"): String {
        // Rejecting '/' and '?' keeps the id from changing the signed path or adding query
        // parameters to it.
        if (id.isBlank() || id.contains('/') || id.contains('?')) throw ApiException("invalid_input", "Invalid media id.")
        if (size !in setOf("thumb", "archive", "orig")) throw ApiException("invalid_input", "Invalid media size.")
        val path = "/api/grow_diary/media/$id?size=$size"
        val signed = call("auth/sign_path", JSONObject().put("path", path).put("expires", 600)) as? JSONObject
            ?: throw ApiException("bad_response", "The server did not sign the media address.")
        val server = session.value.serverUrl
        // The signed path comes from the server, so it is resolved against the session origin. An
        // absolute or protocol-relative link to another host yields null.
        return safeServerLink(server, signed.optString("path"))
            ?: throw ApiException("invalid_url", "The server returned an unsafe media address.")
    }

    /** Server clock; the device clock by default. */
    fun serverNowMs(): Long = System.currentTimeMillis()

    /** Releases the gateway's resources. */
    fun close()
}

/** Normalize the one user-entered server origin to scheme://host[:port] without a path ending. */
fun normalizeServerUrl(input: String): String {
    val raw = input.trim()
    val parsed = raw.toHttpUrlOrNull()
        ?: throw ApiException("invalid_url", "Enter a full Home Assistant URL, including https:// or http://.")
    // Credentials, queries and fragments are rejected instead of being stripped silently.
    if (parsed.username.isNotEmpty() || parsed.password.isNotEmpty() || parsed.query != null || parsed.fragment != null) {
        throw ApiException("invalid_url", "The server URL must not contain credentials, a query, or a fragment.")
    }
    // OkHttp reports "/" for a bare origin, so any other value means the user included a path.
    if (parsed.encodedPath != "/") {
        throw ApiException("invalid_url", "Use the Home Assistant base URL without a path.")
    }
    return parsed.toString().trimEnd('/')
}

/** Resolves a server-supplied path; null unless it stays on the server's origin without credentials. */
fun safeServerLink(server: String, path: String): String? {
    val serverUrl = server.toHttpUrlOrNull() ?: return null
    // resolve returns null for unparseable input. The ports compared are effective ports, so an
    // explicit default port still matches.
    return serverUrl.resolve(path)
        ?.takeIf { candidate ->
            candidate.scheme == serverUrl.scheme &&
                candidate.host == serverUrl.host &&
                candidate.port == serverUrl.port &&
                candidate.username.isEmpty() &&
                candidate.password.isEmpty()
        }
        ?.toString()
}
