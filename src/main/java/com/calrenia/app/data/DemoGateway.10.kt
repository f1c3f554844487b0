package com.calrenia.app.data

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

internal class DemoGateway : Gateway {
    // Protects all in-memory lists; never suspend while holding it.
    private val lock = Any()
    /**
     * Ids handed out start at 101.
     */
    private val seq = AtomicInteger(100)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Subscription callbacks are delivered on this dispatcher.
    private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)
    private val _session = MutableStateFlow(
        Session(
            serverUrl = CalreNiaClient.DEMO_URL,
        ),
    )

    private val events = linkedMapOf<String, JSONObject>()
    private val symptoms = linkedMapOf<String, JSONObject>()
    private val photos = linkedMapOf<String, JSONObject>()
    private val media = linkedMapOf<String, ByteArray>()
    private val streams = mutableMapOf<Int, Job>()
    private val activeTurns = mutableMapOf<String, Int>()
    private val callbacks = mutableMapOf<Int, (JSONObject) -> Unit>()

    override suspend fun subscribeEntities(
        ids: List<String>,
        onEvent: (JSONObject) -> Unit,
    ): Int {
        val subId = seq.incrementAndGet()
        val job = scope.launch {
            // Periodic demo refresh every 15 seconds.
            while (isActive) {
                // The first delivery comes only after a full 15-second wait, not at subscription.
                delay(15_000)
                withContext(callbackDispatcher) {
                    deliverEntities(onEvent)
                }
                touch("climate")
            }
        }
        synchronized(lock) { streams[subId] = job }
        return subId
    }

    override suspend fun unsubscribe(id: Int) {
        synchronized(lock) {
            callbacks.remove(id)
            // A stream still used by an active turn keeps running.
            if (!activeTurns.containsValue(id)) streams.remove(id)?.cancel()
        }
    }

    override suspend fun upload(
        bytes: ByteArray,
        name: String,
        mime: String,
        eventId: String?,
        subjectId: String?,
    ): JSONObject = synchronized(lock) {
        // The demo keeps at most 16 MB of uploaded files in memory.
        if (bytes.isEmpty()) throw ApiException("invalid_input", "The file is empty.")
        // Sizes are summed as Long so a near-limit total cannot overflow Int. The limit is 16 *
        // 1024 * 1024 = 16,777,216 bytes; with 16,000,000 bytes stored, a 777,217-byte file is
        // rejected.
        if (bytes.size.toLong() + media.values.sumOf { it.size.toLong() } > 16 * 1024 * 1024) {
            throw ApiException(
                "too_large",
                "The demo holds up to 16 MB of uploaded files. Leave and reopen the demo to clear them, or connect your own garden.",
            )
        }
        // With no target event, a new media event titled with the file name is created to hold the
        // upload.
        val attachedEventId = eventId ?: createEvent(
            obj(
                "type" to "media",
                "title" to name,
                "subject_ids" to JSONArray(listOfNotNull(subjectId)),
            ),
        ).getString("id")
        val attachment = obj(
            "id" to id(),
            "attachment_id" to "",
            "event_id" to attachedEventId,
            "kind" to if (mime.startsWith("image/")) "photo" else "file",
            "name" to name,
            "mime" to mime,
            "bytes" to bytes.size,
            "bytes_" to bytes.size,
            "has_original" to false,
            "deduplicated" to false,
            "subject_id" to subjectId,
            "subject_ids" to (find(events, attachedEventId).optJSONArray("subject_ids") ?: JSONArray()),
            "event_title" to find(events, attachedEventId).optString("title"),
        )
        // The attachment id doubles as its attachment_id, so both lookups find the same entry.
        attachment.put("attachment_id", attachment.getString("id"))
        photos[attachment.getString("id")] = attachment
        media[attachment.getString("id")] = bytes
        find(events, attachedEventId).optJSONArray("attachments")?.put(copy(attachment))
        touch("photos", "events")
        copy(attachment)
    }

    override suspend fun uploadFrom(
        name: String,
        mime: String,
        size: Long?,
        openInput: () -> InputStream,
        eventId: String?,
        subjectId: String?,
    ): JSONObject = withContext(Dispatchers.IO) {
        // This is a snapshot only, since the read below runs outside the lock. Another upload may
        // land first, so upload() checks the total again under the lock.
        val remainingDemoBytes = synchronized(lock) {
            (16 * 1024 * 1024) - media.values.sumOf { it.size.toLong() }
        }
        if (size != null && size > remainingDemoBytes) {
            throw ApiException(
                "too_large",
                "The demo holds up to 16 MB of uploaded files. Leave and reopen the demo to clear them, or connect your own garden.",
            )
        }
        // The reported size may be missing or wrong, so the read itself is
        // bounded by the remaining demo space as well.
        val bytes = readBoundedUpload(
            openInput = openInput,
            maxBytes = remainingDemoBytes,
            tooLargeMessage =
                "The demo holds up to 16 MB of uploaded files. Leave and reopen the demo to clear them, or connect your own garden.",
        )
        upload(bytes, name, mime, eventId, subjectId)
    }

    /** Bytes for an uploaded photo id, or null when there are none. */
    override fun mediaBytes(id: String): ByteArray? = synchronized(lock) {
        // A symptom id resolves to the bytes of the photo whose id is in its attachment_id.
        media[id] ?: symptoms[id]?.optString("attachment_id")?.let { media[it] }
    }

    override suspend fun download(path: String): ByteArray {
        val out = ByteArrayOutputStream()
        downloadTo(path, out)
        return out.toByteArray()
    }

    override suspend fun downloadTo(path: String, output: OutputStream): Long {
        val resolved = safeServerLink(session.value.serverUrl, path)
        val photoPath = resolved?.toHttpUrlOrNull()
        // Media links are served from the in-memory uploads.
        if (photoPath != null && photoPath.encodedPath.startsWith("/api/grow_diary/media/")) {
            // The final path segment is taken as the upload id.
            val bytes = mediaBytes(photoPath.pathSegments.last())
                ?: throw ApiException(
                    "not_found",
                    "This sample illustration has no photographic file. Upload your own photo to save it again.",
                )
            output.write(bytes)
            output.flush()
            return bytes.size.toLong()
        }
        val approved = listOf(
            "symptom-library-demo.zip",
            "symptom-library-demo-verified.zip",
        ).map { "https://demo.grower.example/api/grow_diary/symptoms/export/$it" }
        // Only these two exact URLs on the demo host are exports; any other resolved path, or an
        // unresolvable one, is not_found.
        if (resolved == null || resolved !in approved) {
            throw ApiException("not_found", "This demo export does not exist.")
        }
        val dataset = synchronized(lock) {
            symptoms.values
                .filter {
                    // optLong gives 0 when deleted_ts is absent, so such symptoms count as live.
                    // The verified filter applies only to the -verified export.
                    it.optLong("deleted_ts") == 0L &&
                        (!path.endsWith("-verified.zip") || it.optBoolean("verified"))
                }
                .joinToString("\n") { it.toString() }
        }
        val zipBytes = ByteArrayOutputStream()
        // use() must close the stream before toByteArray(); closing writes the zip's central
        // directory, and without it the archive is unreadable.
        ZipOutputStream(zipBytes).use { zip ->
            zip.putNextEntry(ZipEntry("dataset.jsonl"))
            zip.write(dataset.toByteArray(Charsets.UTF_8))
            zip.closeEntry()
            zip.putNextEntry(ZipEntry("README.txt"))
            zip.write(
                "CalreNia offline demonstration dataset. These are sample labels, not diagnostic evidence. No photographic files are included."
                    .toByteArray(Charsets.UTF_8),
            )
            zip.closeEntry()
        }
        val bytes = zipBytes.toByteArray()
        output.write(bytes)
        output.flush()
        return bytes.size.toLong()
    }

    /**
     * The size argument is ignored; every size maps to the same demo link.
     */
    override suspend fun mediaUrl(id: String, size: String): String = "demo://$id"

    override val maxMessageChars: Int
        get() = 12000

    override val uploadLimitMb: Int
        get() = 16

    override fun close() {
        // Cancelling the scope first stops all refresh loops before their bookkeeping is cleared.
        scope.cancel()
        synchronized(lock) {
            streams.clear()
            activeTurns.clear()
            callbacks.clear()
            // Uploaded demo files do not outlive the session.
            media.clear()
        }
        // The session goes back to defaults, so it no longer points at the demo URL.
        _session.value = Session()
    }
}
