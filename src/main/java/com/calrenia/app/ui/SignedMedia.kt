/*
 * Caches gateway media URLs per server, id and size for five minutes in one thread-safe,
 * process-wide map. forget drops every size of an id, and remember seeds an entry directly.
 */
package com.calrenia.app.ui

import com.calrenia.app.data.Gateway
import java.util.concurrent.ConcurrentHashMap

object SignedMedia {
    // How long a signed media URL is reused before asking the gateway again.
    private const val REUSE_MS = 5 * 60 * 1000L
    private val urls = ConcurrentHashMap<String, Pair<String, Long>>()

    suspend fun url(gateway: Gateway, id: String, size: String): String {
        // Server S, id 7 and size m give the key "S|7:m".
        val key = "${gateway.session.value.serverUrl}|$id:$size"
        urls[key]?.let { (url, issuedAt) ->
            if (System.currentTimeMillis() - issuedAt < REUSE_MS) return url
        }
        val url = gateway.mediaUrl(id, size)
        urls[key] = url to System.currentTimeMillis()
        return url
    }

    fun forget(id: String) {
        // Matching the text after '|' against "7:" spares ids such as 17 and applies across all
        // servers.
        urls.keys.removeAll { it.substringAfter('|').startsWith("$id:") }
    }

    fun clear() = urls.clear()

    internal val size get() = urls.size

    internal fun remember(server: String, id: String, size: String, url: String) {
        urls["$server|$id:$size"] = url to System.currentTimeMillis()
    }
}
