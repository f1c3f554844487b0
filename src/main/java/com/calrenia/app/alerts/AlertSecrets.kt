package com.calrenia.app.alerts

import android.content.Context
import android.content.SharedPreferences
import com.calrenia.app.core.net.EncryptedPrefs

/**
 * Encrypted store of the alert webhook ids, one per server URL, each with the owner it was saved
 * for. Migrates the older single server/webhook pair forward on the next save.
 */
class AlertSecrets(private val prefs: SharedPreferences) {

    /** The webhook id stored for [serverUrl]; null when none. No owner check. */
    fun webhookId(serverUrl: String): String? {
        if (serverUrl.isBlank()) return null
        // The per-server entry wins over the legacy pair, and a blank value counts as missing.
        prefs.getString(key(serverUrl), null)?.takeIf { it.isNotBlank() }?.let { return it }
        // Legacy single pair: only used when it was saved for this same server.
        return if (prefs.getString(KEY_SERVER, null) == serverUrl) {
            prefs.getString(KEY_WEBHOOK, null)?.takeIf { it.isNotBlank() }
        } else {
            null
        }
    }

    /** The webhook id for [serverUrl] only if its stored owner equals [owner]; else null. */
    fun webhookId(serverUrl: String, owner: String): String? {
        val id = webhookId(serverUrl) ?: return null
        // Exact string equality, not ownerMatches, so an empty stored owner only matches an empty
        // owner.
        return id.takeIf { owner(serverUrl) == owner }
    }

    /** The owner stored for [serverUrl] (empty when unknown); null when the server has no webhook id. */
    fun owner(serverUrl: String): String? {
        // An id found only through the legacy pair has no owner key, so its owner reads as empty.
        webhookId(serverUrl) ?: return null
        return prefs.getString(ownerKey(serverUrl), "") ?: ""
    }

    /** Saves [webhookId] for [serverUrl] with an empty owner. */
    fun save(serverUrl: String, webhookId: String) = save(serverUrl, "", webhookId)

    /** Saves the id and its owner in one commit, after migrating any legacy pair. */
    fun save(serverUrl: String, owner: String, webhookId: String) {
        // The same lock as saveIf and forget. It is reentrant, so saveIf can call this while
        // already holding it.
        synchronized(this) {
            prefs.edit()
                .migrateLegacy()
                .putString(key(serverUrl), webhookId)
                .putString(ownerKey(serverUrl), owner)
                .apply()
        }
    }

    /** Saves ONLY if [stillValid] still passes — evaluated inside the lock. Returns whether the
     *  secret was saved. */
    fun saveIf(serverUrl: String, owner: String, webhookId: String, stillValid: () -> Boolean): Boolean =
        synchronized(this) {
            // The check and the write share one lock, so no forget or save can run between them.
            if (!stillValid()) {
                false
            } else {
                save(serverUrl, owner, webhookId)
                true
            }
        }

    /** Drops this server's webhook id and owner, and the legacy pair if it was for this server. */
    fun forget(serverUrl: String) {
        synchronized(this) {
            prefs.edit()
                .remove(key(serverUrl))
                .remove(ownerKey(serverUrl))
                .apply {
                    // This is Kotlin's scope apply, not Editor.apply. It reads the committed
                    // legacy server before this edit lands.
                    if (prefs.getString(KEY_SERVER, null) == serverUrl) {
                        remove(KEY_SERVER).remove(KEY_WEBHOOK)
                    }
                }
                .apply()
        }
    }

    fun clear() {
        // Wipes every entry in the file, including all owners and the legacy pair.
        prefs.edit().clear().apply()
    }

    /**
     * Scope apply returns the editor so the chain continues. The legacy keys are dropped whenever
     * a legacy server exists, even when its id is not carried over.
     */
    private fun SharedPreferences.Editor.migrateLegacy() = apply {
        val legacyServer = prefs.getString(KEY_SERVER, null)
        if (!legacyServer.isNullOrBlank()) {
            val legacyId = prefs.getString(KEY_WEBHOOK, null)?.takeIf { it.isNotBlank() }
            // Carry the legacy id over unless the per-server key already holds one.
            if (legacyId != null && prefs.getString(key(legacyServer), null).isNullOrBlank()) {
                putString(key(legacyServer), legacyId)
            }
            remove(KEY_SERVER).remove(KEY_WEBHOOK)
        }
    }

    companion object {
        const val FILE = "calrenia_alerts_secure"
        private const val KEY_PREFIX = "webhook:"
        private const val OWNER_PREFIX = "owner:"
        private const val USER_ID_PREFIX = "id:"

        // Legacy single-pair keys, migrated forward once (see migrateLegacy()).
        private const val KEY_SERVER = "serverUrl"
        private const val KEY_WEBHOOK = "webhookId"

        private fun key(serverUrl: String) = KEY_PREFIX + serverUrl
        private fun ownerKey(serverUrl: String) = OWNER_PREFIX + serverUrl

        /** The owner token: the id-prefixed user id when known, else the user name. */
        fun ownerOf(userId: String, userName: String): String =
            if (userId.isNotBlank()) "$USER_ID_PREFIX$userId" else userName

        /**
         * Whether [owner] admits the given account. A blank owner matches anyone; an id-prefixed
         * owner matches that id (or a blank [userId]); any other owner matches that user name (or a
         * blank [userName]).
         */
        fun ownerMatches(owner: String, userId: String, userName: String): Boolean =
            owner.isBlank() || (
                if (owner.startsWith(USER_ID_PREFIX)) {
                    // A blank userId passes against any id-prefixed owner.
                    userId.isBlank() || owner == USER_ID_PREFIX + userId
                } else {
                    userName.isBlank() || owner == userName
                }
            )

        fun open(context: Context): AlertSecrets {
            val app = context.applicationContext
            return AlertSecrets(openPreferences(app))
        }

        private fun openPreferences(app: Context): SharedPreferences =
            EncryptedPrefs.open(app, FILE)
    }
}
