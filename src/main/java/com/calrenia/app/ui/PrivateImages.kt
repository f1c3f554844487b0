package com.calrenia.app.ui

import android.content.Context
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.RitiRepository
import com.calrenia.app.data.Session
import com.calrenia.app.ui.features.AssistantCaptures
import com.calrenia.app.ui.features.SignedPictures
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * The one Coil loader the signed-in app uses. Redirects are never followed, and the disk cache is
 * configured but neither read nor written.
 *
 * [sync] / [clearAll] keep whatever it holds in memory from outliving the account that produced it.
 */
object PrivateImages {
    @Volatile
    private var loader: ImageLoader? = null

    /** Guards [owner] and [ownerRead]; the owner the caches were filled for is kept on disk in [OWNER_FILE]. */
    private val ownerLock = Mutex()
    private var owner: String? = null

    /** Whether the owner file has been read since process start. */
    private var ownerRead = false

    /** The running [watch] job and the gateway it observes. */
    private var watchJob: Job? = null
    private var watched: Gateway? = null
    private val watchScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun get(context: Context): ImageLoader = loader ?: synchronized(this) {
        loader ?: ImageLoader.Builder(context.applicationContext)
            .okHttpClient(
                OkHttpClient.Builder()
                    .followRedirects(false)
                    // Nor redirects between HTTP and HTTPS.
                    .followSslRedirects(false)
                    .addInterceptor { chain ->
                        chain.proceed(chain.request()).also { response ->
                            // Remember what the server said about this very request.
                            MediaPreviews.record(
                                chain.request().url,
                                response.code,
                                response.header("X-Grow-Diary-Preview"),
                                chain.request().header("Authorization"),
                            )
                        }
                    }
                    .build(),
            )
            .memoryCache {
                // 16 × 1024 × 1024 = 16 MiB of decoded images.
                MemoryCache.Builder(context.applicationContext).maxSizeBytes(16 * 1024 * 1024).build()
            }
            .diskCache {
                // 64 MiB under cacheDir; still cleared by clearAll although the policy below
                // disables it.
                DiskCache.Builder()
                    .directory(context.applicationContext.cacheDir.resolve(DISK_DIR))
                    .maxSizeBytes(64L * 1024 * 1024)
                    .build()
            }
            // The disk cache is neither read nor written.
            .diskCachePolicy(CachePolicy.DISABLED)
            .respectCacheHeaders(false)
            .build()
            .also { loader = it }
    }

    /**
     * Keep the caches above from outliving the account that populated them: every session [gateway]
     * reports is passed to [sync], and an offsite push resets [MediaPreviews]. Does nothing while the
     * same gateway is already being watched.
     */
    fun watch(context: Context, gateway: Gateway) {
        // Only the application context is captured, since the job outlives the caller.
        val app = context.applicationContext
        synchronized(this) {
            // Compared by identity; a different gateway, or a finished job, cancels the old watch
            // and starts a new one.
            if (watched === gateway && watchJob?.isActive == true) return
            watchJob?.cancel()
            watched = gateway
            watchJob = watchScope.launch {
                // Two children so sessions and changes are collected concurrently; sync failures
                // are swallowed so collection keeps running.
                launch {
                    gateway.session.collect { session ->
                        runCatching { sync(app, session, savedCredential(gateway)) }
                    }
                }
                launch {
                    gateway.changes.collect { change ->
                        if (MediaPreviews.isOffsitePush(change)) MediaPreviews.reset()
                    }
                }
            }
        }
    }

    /** Whether [gateway] holds a saved session, or null when that is unknown. */
    fun savedCredential(gateway: Gateway): Boolean? =
        (gateway as? RitiRepository)?.let { runCatching { it.hasSavedSession }.getOrNull() }

    /**
     * Clear the on-device caches when the media owner changes. Returns true when caches were cleared.
     */
    suspend fun sync(context: Context, session: Session?, credentialSaved: Boolean? = null): Boolean {
        // Serialises concurrent syncs, so two sessions can't interleave reading the owner,
        // clearing and writing the marker.
        return ownerLock.withLock {
            val ctx = context.applicationContext
            val marker = ctx.cacheDir.resolve(OWNER_FILE)
            // The marker is read lazily, once per process, on the first sync; a missing or
            // unreadable file leaves the owner null.
            if (!ownerRead) {
                owner = withContext(Dispatchers.IO) {
                    runCatching { if (marker.exists()) marker.readText().trim() else null }.getOrNull()
                }
                ownerRead = true
            }
            val next = MediaCacheOwner.next(owner, session, credentialSaved)
            // A null result keeps the current owner and clears nothing, apart from captures on
            // sign-out.
            if (next == null) {
                // Signed out: the assistant's captures are cleared even though the owner stays.
                if (MediaCacheOwner.signedOut(session, credentialSaved)) {
                    withContext(Dispatchers.IO) { AssistantCaptures.clear(ctx.cacheDir) }
                }
                return@withLock false
            }
            // Clear before recording the new owner, so a crash between the two clears again instead of
            // keeping the old owner's bytes under the new owner's name.
            withContext(Dispatchers.IO) {
                clearAll(ctx)
                // A failed write is ignored; the in-memory owner still moves on, and after a
                // restart the stale marker makes the next sync clear again.
                runCatching { marker.writeText(next) }
            }
            owner = next
            true
        }
    }

    /**
     * Everything downloaded for a previous account. Coil's loader is cleared in place rather than
     * rebuilt.
     */
    fun clearAll(context: Context) {
        // This builds the loader if none exists yet, so clearing can run before any image was
        // loaded.
        val l = get(context)
        l.memoryCache?.clear()
        // A failing disk-cache clear must not stop the remaining clears below.
        runCatching { l.diskCache?.clear() }
        MediaPreviews.reset()
        MediaPreviews.rejectedAuthorization = null
        SignedMedia.clear()
        SignedPictures.clear()
        // Staged photo uploads in the cache directory.
        runCatching { context.cacheDir.resolve(UPLOAD_DIR).deleteRecursively() }
        AssistantCaptures.clear(context.cacheDir)
    }

    const val UPLOAD_DIR = "photo_uploads"

    private const val DISK_DIR = "diary_media"

    /** Records the media owner across process restarts. */
    private const val OWNER_FILE = "diary_media.owner"
}
