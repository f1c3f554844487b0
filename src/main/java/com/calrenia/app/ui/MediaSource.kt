package com.calrenia.app.ui

/**
 * What the image loader is handed: the data to load and the headers to send.
 */
internal data class MediaSource(
    val data: Any,
    val headers: Map<String, String> = emptyMap(),
    /** ask only the cache, skipping the network. */
    val cacheOnly: Boolean = false,
    /** bumped to force a fresh load of the same data. */
    val reload: Int = 0,
)
