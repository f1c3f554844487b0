package com.calrenia.app.core.net

import com.calrenia.app.data.ApiException

/**
 * Static bearer for a user-supplied permanent token. Never tries to refresh: when the token is
 * rejected, the user has to sign in again with a new one.
 */
class LongLivedTokenSource(private val token: String) : TokenSource {
    override val cachedToken: String
        get() = token

    override suspend fun accessToken() = token

    /**
     * Always throws, so a retry after a rejected token ends at sign-in instead of looping.
     */
    override suspend fun refresh(): String =
        throw ApiException("needs_sign_in", "Your access token was rejected. Sign in again with a new token.")
}
