/*
 * Caches one token store and one alert secrets store per process, opening each on first use under
 * a lock on this object. The token store is reused only while the session preferences instance is
 * the same reference it was opened beside; otherwise it is reopened. open runs both first opens on
 * the IO dispatcher.
 */
package com.calrenia.app.alerts

import android.content.Context
import android.content.SharedPreferences
import com.calrenia.app.core.net.TokenStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Process-wide, lazily opened token store and alert secrets. */
object AlertStores {
    @Volatile private var tokenStore: TokenStore? = null
    @Volatile private var tokenFile: SharedPreferences? = null
    @Volatile private var alertSecrets: AlertSecrets? = null

    val isOpen: Boolean get() = tokenStore != null && alertSecrets != null

    /** Reuses the token store only while the session preferences instance is unchanged. */
    fun tokens(context: Context): TokenStore {
        val app = context.applicationContext
        // This is an unlocked fast path; the same check repeats inside the lock so two threads
        // cannot both open a store.
        tokenStore?.takeIf { tokenFile === sessionFile(app) }?.let { return it }
        return synchronized(this) {
            tokenStore?.takeIf { tokenFile === sessionFile(app) } ?: TokenStore
                .open(app).also {
                tokenStore = it
                tokenFile = sessionFile(app)
            }
        }
    }

    fun secrets(context: Context): AlertSecrets =
        alertSecrets ?: synchronized(this) {
            alertSecrets ?: AlertSecrets.open(context.applicationContext).also { alertSecrets = it }
        }

    /** Opens both stores on the IO dispatcher. */
    suspend fun open(context: Context) {
        if (isOpen) return
        withContext(Dispatchers.IO) {
            tokens(context)
            secrets(context)
        }
    }

    private fun sessionFile(app: Context) =
        app.getSharedPreferences("calrenia_session", Context.MODE_PRIVATE)
}
