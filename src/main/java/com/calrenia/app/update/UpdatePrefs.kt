package com.calrenia.app.update

/**
 * Small key/value store for update metadata (the cached manifest and the
 * last check timestamp).
 */
interface UpdatePrefs {
    /**
     * Null means no manifest is stored.
     */
    var cachedManifestJson: String?
    var lastCheckAt: Long
}
