package com.calrenia.app.core.net

/** A refresh token whose revocation at [serverUrl] has not been confirmed yet. */
data class PendingRevoke(val serverUrl: String, val refreshToken: String)
