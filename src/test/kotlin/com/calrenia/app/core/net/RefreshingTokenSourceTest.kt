/*
 * Logs in for real against HaStandIn and wraps the tokens in RefreshingTokenSource. It then checks
 * caching, renewal after a rejected token, early refresh near expiry, and the needs_sign_in error
 * once the refresh token is revoked.
 */
package com.calrenia.app.core.net

import com.calrenia.app.data.ApiException
import com.calrenia.app.stubs.HaStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RefreshingTokenSourceTest {
    @Test fun cachesRefreshesNeverReturnsTheRejectedTokenAndEndsAtSignIn() = runBlocking {
        HaStandIn().start().use { ha ->
            val auth = HaAuth()
            val flow = auth.startLogin(ha.url, "grower", "grow-secret") as HaAuth.LoginStep.Code
            val first = auth.exchangeCode(ha.url, flow.code)
            val tokens = RefreshingTokenSource(auth, ha.url, first.refreshToken!!, initial = first)
            assertEquals(first.accessToken, tokens.accessToken())

            // Passing the token the source still holds makes it fetch a different one.
            val renewed = tokens.renewAfterRejection(first.accessToken)!!
            assertNotEquals(first.accessToken, renewed)
            // a second caller that was rejected with the old token gets the renewed one, not another refresh
            assertEquals(renewed, tokens.renewAfterRejection(first.accessToken))
            assertEquals(renewed, tokens.accessToken())

            // a token near its expiry is refreshed before use
            val expiring = RefreshingTokenSource(auth, ha.url, first.refreshToken!!, initial = first.copy(expiresAtMs = System.currentTimeMillis() + 5_000))
            assertNotEquals(first.accessToken, expiring.accessToken())

            // After revoke, refresh on the older source throws ApiException with code
            // needs_sign_in instead of returning a token.
            auth.revoke(ha.url, first.refreshToken!!)
            try {
                tokens.refresh()
                fail("refreshed a revoked session")
            } catch (e: ApiException) {
                assertEquals("needs_sign_in", e.code)
            }
        }
    }
}
