/*
 * Keeps the last-check time and the cached manifest JSON in SharedPreferences. Each setter writes
 * through apply, which updates memory at once and writes to disk in the background.
 */
package com.calrenia.app.update

import android.content.SharedPreferences

/** [UpdatePrefs] backed by a SharedPreferences file. */
class SharedPrefsUpdatePrefs(private val prefs: SharedPreferences) : UpdatePrefs {

    /**
     * Reads 0 until a value is first stored.
     */
    override var lastCheckAt: Long
        get() = prefs.getLong(KEY_LAST_CHECK, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_CHECK, value).apply()

    /**
     * Reads null when the key is absent, and assigning null removes the key.
     */
    override var cachedManifestJson: String?
        get() = prefs.getString(KEY_MANIFEST, null)
        set(value) = prefs.edit().putString(KEY_MANIFEST, value).apply()

    companion object {
        const val NAME = "calrenia_update"
        private const val KEY_LAST_CHECK = "last_check_at"
        private const val KEY_MANIFEST = "manifest_json"
    }
}
