package com.calrenia.app.alerts

import android.content.Context
import android.content.SharedPreferences
import com.calrenia.app.core.net.SavedSession
import java.util.UUID
import org.json.JSONObject

/** Alert preferences and the persisted engine state, kept in one preferences file. */
class AlertPrefs(private val prefs: SharedPreferences) : AlertStateStore {

    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_ENABLED, value).apply()

    /**
     * Stored by enum name, so renaming a constant changes what parse receives for already saved
     * values.
     */
    var keepalive: KeepaliveMode
        get() = KeepaliveMode.parse(prefs.getString(KEY_KEEPALIVE, null))
        set(value) = prefs.edit().putString(KEY_KEEPALIVE, value.name).apply()

    /** Epoch ms of the last successful connection; 0 until set. */
    var lastConnectedMs: Long
        get() = prefs.getLong(KEY_LAST_CONNECTED, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_CONNECTED, value).apply()

    /** Whether the battery-optimization exemption has already been requested. */
    var batteryAsked: Boolean
        get() = prefs.getBoolean(KEY_BATTERY_ASKED, false)
        set(value) = prefs.edit().putBoolean(KEY_BATTERY_ASKED, value).apply()

    /** Server URL recorded as having no push relay available; empty when none. */
    var pushUnavailableServer: String
        get() = prefs.getString(KEY_PUSH_UNAVAILABLE, "") ?: ""
        set(value) = prefs.edit().putString(KEY_PUSH_UNAVAILABLE, value).apply()

    /** Server URL whose push relay was recorded as removed; empty when none. Cleared by
     *  [resetForSignOut]. */
    var pushRemovedServer: String
        get() = prefs.getString(KEY_PUSH_REMOVED, "") ?: ""
        set(value) = prefs.edit().putString(KEY_PUSH_REMOVED, value).apply()

    /** True while the user has to sign in again. Cleared by [resetForSignOut]. */
    var signInRequired: Boolean
        get() = prefs.getBoolean(KEY_SIGN_IN_REQUIRED, false)
        set(value) = prefs.edit().putBoolean(KEY_SIGN_IN_REQUIRED, value).apply()

    /** Server URL the user turned alerts on for; empty when none. Cleared by [resetForSignOut]. */
    var enabledServer: String
        get() = prefs.getString(KEY_ENABLED_SERVER, "") ?: ""
        set(value) = prefs.edit().putString(KEY_ENABLED_SERVER, value).apply()

    /** Stable per-install id, generated on first read and persisted. */
    val deviceId: String
        get() {
            // A blank stored id counts as absent and is replaced by a new one.
            prefs.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
            // A UUID string is 36 characters with four dashes, so the id is 32 hex characters.
            val id = UUID.randomUUID().toString().replace("-", "")
            prefs.edit().putString(KEY_DEVICE_ID, id).apply()
            return id
        }

    /**
     * Stored text that is not valid JSON reads as null, the same as no saved state.
     */
    override fun loadEngine(): JSONObject? =
        prefs.getString(KEY_ENGINE, null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    override fun saveEngine(state: JSONObject) {
        prefs.edit().putString(KEY_ENGINE, state.toString()).apply()
    }

    /** -1 until set. */
    override var lastUrgentTs: Long
        get() = prefs.getLong(KEY_LAST_URGENT, -1L)
        set(value) = prefs.edit().putLong(KEY_LAST_URGENT, value).apply()

    /**
     * 0 until set, unlike lastUrgentTs, which starts at -1.
     */
    override var lastUrgentPushMs: Long
        get() = prefs.getLong(KEY_LAST_URGENT_PUSH, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_URGENT_PUSH, value).apply()

    /** Drops ONLY the engine state. */
    fun resetEngine() {
        prefs.edit().remove(KEY_ENGINE).apply()
    }

    /**
     * Turns alerts off and clears the sign-in flag, the engine state, the cursors and every stored
     * server URL.
     */
    fun resetForSignOut() {
        // One editor, so every key changes in a single apply. Keepalive, batteryAsked and deviceId
        // survive sign-out. Writing false reads back the same as removing the key, since the
        // getter defaults to false.
        prefs.edit()
            .putBoolean(KEY_ENABLED, false)
            .remove(KEY_SIGN_IN_REQUIRED)
            .remove(KEY_ENGINE)
            .remove(KEY_LAST_URGENT)
            .remove(KEY_LAST_URGENT_PUSH)
            .remove(KEY_LAST_CONNECTED)
            .remove(KEY_PUSH_UNAVAILABLE)
            .remove(KEY_PUSH_REMOVED)
            .remove(KEY_ENABLED_SERVER)
            .apply()
    }

    companion object {
        /**
         * Renaming this file leaves every stored value behind in the old file.
         */
        const val FILE = "calrenia_alerts"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_KEEPALIVE = "keepalive"
        private const val KEY_ENGINE = "engine"
        private const val KEY_LAST_URGENT = "lastUrgentTs"
        private const val KEY_LAST_URGENT_PUSH = "lastUrgentPushMs"
        private const val KEY_LAST_CONNECTED = "lastConnectedMs"
        private const val KEY_BATTERY_ASKED = "batteryAsked"
        private const val KEY_PUSH_UNAVAILABLE = "pushUnavailableServer"
        private const val KEY_PUSH_REMOVED = "pushRemovedServer"
        private const val KEY_SIGN_IN_REQUIRED = "signInRequired"
        private const val KEY_ENABLED_SERVER = "enabledServer"
        private const val KEY_DEVICE_ID = "deviceId"

        fun open(context: Context): AlertPrefs = AlertPrefs(
            context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE),
        )
    }
}

/** The owner token this session's webhook is stored under. */
val SavedSession.webhookOwner: String
    get() = AlertSecrets.ownerOf(userId, userName)
