package com.calrenia.app.ui

import coil.ImageLoader
import coil.memory.MemoryCache
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import okhttp3.HttpUrl
import org.json.JSONObject

/**
 * Memory of whether each medium was served as a preview, keyed by media id. The
 * header alone decides it: a response carrying [HEADER] `1` is a preview, any other
 * complete response is not. [reset] drops the whole map and bumps [generation].
 */
object MediaPreviews {
    private val _state = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val state: StateFlow<Map<String, Boolean>> = _state
    private val _generation = MutableStateFlow(0)
    val generation: StateFlow<Int> = _generation

    fun record(url: HttpUrl, code: Int, header: String?, authorization: String?) {
        val path = url.encodedPath
        if (!path.startsWith(prefix)) return
        // Checked before the 2xx filter, so a 401 still records the rejected Authorization even
        // though it never becomes state.
        if (code == 401 && authorization != null) rejectedAuthorization = authorization
        if (code !in 200..299) return
        // The id is the first segment after the prefix; "/api/grow_diary/media/abc/file" gives
        // "abc".
        val id = path.removePrefix(prefix).substringBefore('/')
        if (id.isBlank()) return
        // Surrounding whitespace is ignored, so " 1 " counts as a preview but "true" does not.
        val preview = header?.trim() == "1"
        // Only the positive header, or a response whose request was not
        // `?size=thumb`, becomes state.
        if (preview || url.queryParameter("size") != "thumb") set(id, preview)
    }

    fun set(id: String, preview: Boolean) {
        // Keeps the same map when the id already holds this value, so no new map is built.
        _state.update { if (it[id] == preview) it else it + (id to preview) }
    }

    fun reset() {
        _state.value = emptyMap()
        // A reset is still observable through this counter when the map was already empty and
        // [state] emits nothing new.
        _generation.update { it + 1 }
    }

    /** True for a `changed` event whose `kinds` include `offsite`. */
    fun isOffsitePush(event: JSONObject): Boolean {
        if (event.optString("type") != "changed") return false
        val kinds = event.optJSONArray("kinds") ?: return false
        return (0 until kinds.length()).any { kinds.optString(it) == "offsite" }
    }

    /** Possible cache keys for a media id (see [purge]). */
    fun cacheKeys(id: String): List<String> = listOf("thumb", "archive", "orig").map { "$id:$it" }

    /**
     * Evict every cached rendering for a media id (memory and disk).
     */
    fun purge(loader: ImageLoader, id: String) {
        // For "abc" this removes "abc:thumb", "abc:archive" and "abc:orig"; an absent memory or
        // disk cache is skipped.
        cacheKeys(id).forEach { key ->
            loader.memoryCache?.remove(MemoryCache.Key(key))
            loader.diskCache?.remove(key)
        }
    }

    private const val prefix = "/api/grow_diary/media/"

    /**
     * The Authorization of the last media request that came back 401.
     */
    @Volatile
    var rejectedAuthorization: String? = null

    /** The preview header whose answer [record] tests. */
    const val HEADER = "X-Grow-Diary-Preview"
}
