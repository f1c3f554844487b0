package com.calrenia.app.ui.features

import coil.ImageLoader
import coil.memory.MemoryCache
import com.calrenia.app.ui.MediaPreviews
import java.util.concurrent.ConcurrentHashMap

/**
 * Short-lived memoisation of signed picture paths, keyed by server and path,
 * so a signed path is reused for [REUSE_MS] instead of being signed again.
 */
object SignedPictures {
    const val REUSE_MS = 40 * 60_000L
    /**
     * The value is the signed path plus the time it was remembered. A clock that moved backwards
     * makes the entry miss.
     */
    private val paths = ConcurrentHashMap<String, Pair<String, Long>>()

    /** A signed path that is still worth reusing, or null. */
    fun cached(server: String, path: String, now: Long = System.currentTimeMillis()): String? =
        paths["$server|$path"]?.takeIf { now - it.second in 0 until REUSE_MS }?.first

    fun remember(server: String, path: String, signed: String, now: Long = System.currentTimeMillis()) {
        paths["$server|$path"] = signed to now
    }

    /** Drop any signed copy of this path, so the next request signs afresh. */
    fun forget(path: String) {
        // Matches on the path alone, so copies signed for every server are dropped.
        paths.keys.removeAll { it.substringAfter('|') == path }
    }

    fun clear() = paths.clear()

    /** The Coil memory cache key a picture is stored under, for the given generation. */
    fun memoryKey(path: String, generation: Int): String = "signed:$path#$generation"

    /** Forget a picture's signed path and drop it from Coil's memory cache. */
    fun invalidate(loader: ImageLoader, path: String) {
        forget(path)
        // Without a memory cache, only the signed path is forgotten.
        val memory = loader.memoryCache
        // Only the entry of the current generation is removed. Entries under earlier generations
        // stay.
        if (memory != null) memory.remove(MemoryCache.Key(memoryKey(path, MediaPreviews.generation.value)))
    }
}
