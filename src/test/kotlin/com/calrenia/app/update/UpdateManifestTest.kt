/*
 * Feeds UpdateManifest.parse a sample manifest and variants broken by string replacement, then
 * checks the parsed manifest's version comparison, download checks and compatibility checks
 * through their messages.
 */
package com.calrenia.app.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class UpdateManifestTest {
    /**
     * 64 upper-case hex characters, which parse must lower-case.
     */
    private val sha = "AB".repeat(32)
    /**
     * versionCode is a JSON string and apkUrl is padded with spaces, so parse must convert and
     * trim them.
     */
    private val good = """{"schema":1,"packageName":"com.calrenia.app","versionCode":"10","versionName":"2.4.0",
        "apkUrl":" https://updates.test/app.apk ","sha256":"$sha","sizeBytes":2048,"minSdk":30}"""

    @Test fun parsesAndNormalisesAManifest() {
        val m = UpdateManifest.parse(good)
        assertEquals(10, m.versionCode)
        assertEquals("https://updates.test/app.apk", m.apkUrl)
        assertEquals(sha.lowercase(), m.sha256)
        assertTrue(m.isNewerThan(9))
        assertNull(m.downloadProblem())
        assertEquals("This update needs Android API 30 or newer; this device runs API 29.", m.compatibilityProblem("com.calrenia.app", 29))
        // The package mismatch is reported even at API 20, below minSdk, so the package is checked
        // first.
        assertEquals("The update is for a different app (com.calrenia.app).", m.compatibilityProblem("other.app", 20))
    }

    @Test fun refusesBrokenManifests() {
        // Returns the ManifestException message and fails if parse succeeds.
        fun message(text: String) = try { UpdateManifest.parse(text); fail("parsed: $text"); "" } catch (e: ManifestException) { e.message }
        assertEquals("The update manifest is not valid JSON.", message("nope"))
        assertEquals("Unsupported update manifest schema 2.", message(good.replace("\"schema\":1", "\"schema\":2")))
        assertEquals("The update manifest is missing \"versionName\".", message(good.replace("\"2.4.0\"", "\" \"")))
        assertEquals("The update manifest field \"versionCode\" is not a number.", message(good.replace("\"10\"", "\"ten\"")))
        val noSize = UpdateManifest.parse(good.replace(",\"sizeBytes\":2048", ""))
        assertEquals("The update manifest has no file size.", noSize.downloadProblem())
        // With the size still missing, the checksum message wins, so downloadProblem checks
        // SHA-256 before size.
        assertEquals("The update manifest has no valid SHA-256 checksum.", noSize.copy(sha256 = "abc").downloadProblem())
    }
}
