package com.calrenia.app.core.net

/**
 * Supplies the bearer token for requests and renews it when needed.
 */
interface TokenSource {
    /** A live bearer, or null when none can be obtained. */
    suspend fun accessToken(): String?

    /**
     * Renew after the server rejected [rejected]. By default this simply runs [refresh].
     */
    suspend fun renewAfterRejection(rejected: String?): String? = refresh()

    /** The currently cached token, if any. */
    val cachedToken: String?

    /**
     * Synchronous read of the cached token's expiry. Default [Long.MAX_VALUE] means no expiry is
     * known for the cached token.
     */
    val cachedTokenExpiresAtMs: Long get() = Long.MAX_VALUE

    /** Renew unconditionally. */
    suspend fun refresh(): String?

    /** The cached token together with its expiry, or null when nothing is cached. */
    val cachedAccess: CachedToken?
        get() = cachedToken?.let { CachedToken(it, cachedTokenExpiresAtMs) }
}
