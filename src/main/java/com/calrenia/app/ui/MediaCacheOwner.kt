package com.calrenia.app.ui

import com.calrenia.app.data.Phase
import com.calrenia.app.data.Session

/** Which account the on-device media caches were filled for. */
object MediaCacheOwner {
    /** The demo, or a server and user; null while the session names no account. */
    private fun of(session: Session?): String? = when {
        session == null -> null
        session.isDemo -> "demo"
        session.serverUrl.isNotBlank() && session.userId.isNotBlank() -> "${session.serverUrl}|${session.userId}"
        else -> null
    }

    /** The new owner when [session] belongs to another account than [current]; null keeps the caches. */
    fun next(current: String?, session: Session?, credentialSaved: Boolean?): String? =
        of(session)?.takeIf { it != current }

    /** Signed out: no account in the session and no saved sign-in. */
    fun signedOut(session: Session?, credentialSaved: Boolean?): Boolean =
        of(session) == null && credentialSaved == false && (session == null || session.phase == Phase.DISCONNECTED)
}
