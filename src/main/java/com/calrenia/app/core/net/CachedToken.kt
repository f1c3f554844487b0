package com.calrenia.app.core.net

/**
 * Access token cached together with its expiry time.
 *
 * [expiresAtMs] is stored in milliseconds. [toString] leaves the token out so
 * it never ends up in logs.
 */
class CachedToken(
    val token: String,
    val expiresAtMs: Long,
) {
    /**
     * Keep this override if fields are added; print nothing that carries the token.
     */
    override fun toString(): String = "CachedToken(expiresAtMs=$expiresAtMs)"
}
