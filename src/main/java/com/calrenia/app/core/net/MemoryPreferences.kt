/*
 * An in-memory SharedPreferences that keeps values in a HashMap and persists nothing. Reads and
 * writes synchronize on that map. Edits are staged in a separate Editor and land in one locked
 * step when applied. String sets are never stored, and change listeners are accepted but never
 * called.
 */
package com.calrenia.app.core.net

import android.content.SharedPreferences
import java.util.HashMap

@Suppress("UNUSED_PARAMETER")
internal class MemoryPreferences : SharedPreferences {
    /**
     * The map is also the lock object, so reads never see an apply half done.
     */
    private val values = HashMap<String, Any>()

    /**
     * Returns a copy, so callers cannot change the store through it.
     */
    override fun getAll(): MutableMap<String, *> = synchronized(values) { HashMap(values) }
    /**
     * Typed getters return the default when the key is missing or holds another type, e.g. after
     * putInt("n", 1), getLong("n", 0) returns 0.
     */
    override fun getString(key: String?, defValue: String?): String? = synchronized(values) { values[key] as? String ?: defValue }
    /**
     * Always returns the default, because putStringSet stores nothing.
     */
    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? = defValues
    override fun getInt(key: String?, defValue: Int): Int = synchronized(values) { values[key] as? Int ?: defValue }
    override fun getLong(key: String?, defValue: Long): Long = synchronized(values) { values[key] as? Long ?: defValue }
    override fun getFloat(key: String?, defValue: Float): Float = synchronized(values) { values[key] as? Float ?: defValue }
    override fun getBoolean(key: String?, defValue: Boolean): Boolean = synchronized(values) { values[key] as? Boolean ?: defValue }
    override fun contains(key: String?): Boolean = synchronized(values) { key in values }
    /**
     * Registration is ignored, so no listener is ever notified.
     */
    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) = Unit
    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) = Unit

    /**
     * Each call gets a fresh Editor; changes staged on an editor that is never applied are lost.
     */
    override fun edit(): SharedPreferences.Editor = Editor()

    private inner class Editor : SharedPreferences.Editor {
        // A clear wipes stored values before this editor's own changes, whatever order the calls
        // came in, so clear().putInt("a", 1) leaves "a" set.
        private var clearFirst = false
        // A later put for the same key replaces the earlier one. putString with a null value acts
        // as remove.
        private val changes = HashMap<String, Any?>()
        override fun putString(key: String, value: String?): SharedPreferences.Editor = also { changes[key] = value }
        override fun putStringSet(key: String, values: MutableSet<String>?): SharedPreferences.Editor = this
        override fun putInt(key: String, value: Int): SharedPreferences.Editor = also { changes[key] = value }
        override fun putLong(key: String, value: Long): SharedPreferences.Editor = also { changes[key] = value }
        override fun putFloat(key: String, value: Float): SharedPreferences.Editor = also { changes[key] = value }
        override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor = also { changes[key] = value }
        // A null value marks the key for removal when the changes are applied.
        override fun remove(key: String): SharedPreferences.Editor = also { changes[key] = null }
        override fun clear(): SharedPreferences.Editor = also { clearFirst = true }
        // Always reports success, since apply cannot fail here.
        override fun commit(): Boolean { apply(); return true }
        // Staged changes and the clear flag are not reset, so calling apply again repeats the same
        // clear and writes.
        override fun apply() {
            synchronized(values) {
                if (clearFirst) values.clear()
                changes.forEach { (key, value) ->
                    if (value == null) values.remove(key) else values[key] = value
                }
            }
        }
    }
}
