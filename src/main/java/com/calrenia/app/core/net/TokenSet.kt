package com.calrenia.app.core.net

/**
 * An access token plus, when one was issued, its refresh token. [expiresAtMs] is epoch millis.
 */
data class TokenSet(val accessToken: String, val refreshToken: String?, val expiresAtMs: Long) {
    /**
     * Both tokens are left out, so logging a TokenSet shows only its expiry.
     */
    override fun toString(): String = "TokenSet(expiresAtMs=$expiresAtMs)"
}
