package com.calrenia.app.core.net

import android.content.Context
import android.content.SharedPreferences

/**
 * The single on-disk record of a signed-in session, persisted across process death so the app
 * can resume without a new login. Backed by [EncryptedPrefs].
 */
class TokenStore private constructor(private val file: Lazy<SharedPreferences>) {
    /** Eager: for collaborators that already hold a realized file. */
    constructor(prefs: SharedPreferences) : this(lazyOf(prefs))

    /**
     * Every read and write goes through here, so the first touch opens the file on the calling
     * thread.
     */
    private val prefs get() = file.value

    /**
     * Realize the encrypted file now, on the calling thread, so a later [load] finds it already
     * open.
     */
    fun warmUp() {
        // Only realizing the lazy value matters; the result is discarded.
        file.value
    }

    val hasSession: Boolean get() = load()?.hasCredential == true

    fun load(): SavedSession? {
        // Without a server URL there is no session, even if tokens are still stored.
        val url = prefs.getString(KEY_SERVER, null)?.takeIf { it.isNotBlank() } ?: return null
        return SavedSession(
            serverUrl = url,
            userName = prefs.getString(KEY_USER, "").orEmpty(),
            refreshToken = prefs.getString(KEY_REFRESH, null)?.takeIf { it.isNotBlank() },
            longLivedToken = prefs.getString(KEY_LONG_LIVED, null)?.takeIf { it.isNotBlank() },
            clientId = prefs.getString(KEY_CLIENT, "").orEmpty(),
            loginName = prefs.getString(KEY_LOGIN, "").orEmpty(),
            userId = prefs.getString(KEY_USER_ID, "").orEmpty(),
        )
    }

    fun save(session: SavedSession) {
        // A null token passed to putString removes its key. apply() makes the values visible to
        // the next load at once, but writes to disk later.
        prefs.edit()
            .putString(KEY_SERVER, session.serverUrl)
            .putString(KEY_USER, session.userName)
            .putString(KEY_CLIENT, session.clientId)
            .putString(KEY_LOGIN, session.loginName)
            .putString(KEY_USER_ID, session.userId)
            .putString(KEY_REFRESH, session.refreshToken)
            .putString(KEY_LONG_LIVED, session.longLivedToken)
            .apply()
    }

    /** Persist a display name without disturbing the credentials. */
    fun updateUserName(userName: String) {
        val current = load() ?: return
        // Nothing is written when no session exists or when the name is unchanged.
        if (current.userName != userName) save(current.copy(userName = userName))
    }

    /**
     * Persist the account identity; blank values keep the stored ones. Saves only when something
     * changed.
     */
    fun updateAccount(userName: String, userId: String) {
        val current = load() ?: return
        val nextUserName = userName.ifBlank { current.userName }
        val nextUserId = userId.ifBlank { current.userId }
        val next = current.copy(userName = nextUserName, userId = nextUserId)
        // Data-class equality compares every field, so an unchanged identity writes nothing.
        if (next != current) save(next)
    }

    /**
     * Drop BOTH credentials while preserving the client id, user and server URL.
     */
    fun forgetCredentials() {
        val s = load() ?: return
        // Saving null tokens removes both keys, so the next load has no credential.
        save(s.copy(refreshToken = null, longLivedToken = null))
    }

    /**
     * This also drops any pending-revoke record, because it lives in the same file.
     */
    fun clear() { prefs.edit().clear().apply() }

    /**
     * A refresh token whose revocation is still owed to the server, recorded alongside its server
     * URL. Null when either part is missing or blank.
     */
    fun pendingRevoke(): PendingRevoke? {
        val url = prefs.getString(KEY_REVOKE_SERVER, null)?.takeIf { it.isNotBlank() } ?: return null
        val token = prefs.getString(KEY_REVOKE_TOKEN, null)?.takeIf { it.isNotBlank() } ?: return null
        return PendingRevoke(serverUrl = url, refreshToken = token)
    }

    /**
     * This overwrites any earlier record, so only one owed revocation is tracked at a time.
     */
    fun markRevokePending(serverUrl: String, refreshToken: String) {
        prefs.edit()
            .putString(KEY_REVOKE_SERVER, serverUrl)
            .putString(KEY_REVOKE_TOKEN, refreshToken)
            .apply()
    }

    /**
     * Clears the pending record only if it still belongs to this token; a record written for a
     * different token is kept.
     */
    fun clearPendingRevoke(refreshToken: String) {
        // Compare first, so a record written for a different token survives.
        if (prefs.getString(KEY_REVOKE_TOKEN, null) != refreshToken) return
        prefs.edit().remove(KEY_REVOKE_SERVER).remove(KEY_REVOKE_TOKEN).apply()
    }

    companion object {
        const val FILE = "calrenia_session"
        private const val KEY_SERVER = "serverUrl"
        private const val KEY_USER = "userName"
        private const val KEY_REFRESH = "refreshToken"
        private const val KEY_LONG_LIVED = "longLivedToken"
        private const val KEY_CLIENT = "clientId"
        private const val KEY_LOGIN = "loginName"
        private const val KEY_USER_ID = "userId"
        private const val KEY_REVOKE_SERVER = "revokeServerUrl"
        private const val KEY_REVOKE_TOKEN = "revokeRefreshToken"

        fun open(context: Context): TokenStore = TokenStore(EncryptedPrefs.open(context.applicationContext, FILE))

        /**
         * [open] with the file open deferred to first touch ([warmUp] or any read).
         */
        fun deferred(context: Context): TokenStore {
            // The application context is captured so the deferred open does not hold on to the
            // caller's context.
            val appContext = context.applicationContext
            return TokenStore(lazy { EncryptedPrefs.open(appContext, FILE) })
        }
    }
}
