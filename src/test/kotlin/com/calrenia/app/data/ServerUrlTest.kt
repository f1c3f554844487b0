/*
 * Checks normalizeServerUrl, which trims spaces and a trailing slash and refuses a missing scheme,
 * a path, credentials, a query or a fragment. It also checks safeServerLink, which resolves a
 * relative link on the server and returns null for another host or scheme.
 */
package com.calrenia.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ServerUrlTest {
    /**
     * Returns the refusal message, or null when the URL is accepted.
     */
    private fun refusal(input: String) = try { normalizeServerUrl(input); null } catch (e: ApiException) { e.message }

    @Test fun normalisesTheServerOriginAndRefusesTheRest() {
        assertEquals("http://ha.local:8123", normalizeServerUrl("  http://ha.local:8123/ "))
        assertEquals("Enter a full Home Assistant URL, including https:// or http://.", refusal("ha.local"))
        assertEquals("Use the Home Assistant base URL without a path.", refusal("https://ha.local/lovelace"))
        assertEquals("The server URL must not contain credentials, a query, or a fragment.", refusal("https://me:pw@ha.local"))
    }

    @Test fun serverLinksStayOnTheServersOrigin() {
        assertEquals("https://ha.local/api/grow_diary/media/1?authSig=x", safeServerLink("https://ha.local", "/api/grow_diary/media/1?authSig=x"))
        assertNull(safeServerLink("https://ha.local", "https://evil.test/x"))
        assertNull(safeServerLink("https://ha.local", "http://ha.local/x"))
    }
}
