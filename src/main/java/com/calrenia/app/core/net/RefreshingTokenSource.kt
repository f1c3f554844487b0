package com.calrenia.app.core.net

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Access tokens renewed from a Home Assistant refresh token. Hands out the cached access token
 * until it nears expiry and refreshes through [HaAuth.refresh] one refresh at a time; the
 * server's `needs_sign_in` passes through to the caller.
 */
class RefreshingTokenSource(
    private val auth: HaAuth,
    private val serverUrl: String,
    private val refreshToken: String,
    private val clientId: String = auth.clientId,
    initial: TokenSet? = null,
) : TokenSource {
    private val refreshing = Mutex()

    @Volatile
    private var current: TokenSet? = initial

    override val cachedToken: String? get() = current?.accessToken

    override val cachedTokenExpiresAtMs: Long get() = current?.expiresAtMs ?: 0L

    override suspend fun accessToken(): String? {
        current?.takeIf(::fresh)?.let { return it.accessToken }
        // A caller that waited for another's refresh takes its result.
        return refreshing.withLock { current?.takeIf(::fresh)?.accessToken ?: renew() }
    }

    override suspend fun refresh(): String? = refreshing.withLock { renew() }

    override suspend fun renewAfterRejection(rejected: String?): String? = refreshing.withLock {
        // The rejected token is never handed out again; a newer one from another refresh is.
        current?.takeIf { it.accessToken != rejected && fresh(it) }?.accessToken ?: renew()
    }

    private suspend fun renew(): String = auth.refresh(serverUrl, refreshToken, clientId).also { current = it }.accessToken

    private fun fresh(tokens: TokenSet): Boolean = tokens.expiresAtMs - System.currentTimeMillis() > MIN_VALID_MS

    private companion object {
        /** A token with less than this left is refreshed before use. */
        const val MIN_VALID_MS = 60_000L
    }
}
