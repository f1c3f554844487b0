package com.calrenia.app.core.net

/**
 * The persisted reconnect material: the server URL, the account identity and the stored
 * credentials (a refresh token and/or a long-lived token).
 */
data class SavedSession(
    val serverUrl: String,
    val userName: String = "",
    val refreshToken: String? = null,
    val longLivedToken: String? = null,
    val clientId: String = "",
    val loginName: String = "",
    val userId: String = "",
) {
    /**
     * Blank tokens count as absent, so a session holding only a non-blank long-lived token still
     * has a credential.
     */
    val hasCredential: Boolean get() = !refreshToken.isNullOrBlank() || !longLivedToken.isNullOrBlank()

    // Credentials are deliberately left out of the string form.
    override fun toString() =
        "SavedSession(serverUrl=$serverUrl, userName=$userName, loginName=$loginName, userId=$userId, hasCredential=$hasCredential)"
}
