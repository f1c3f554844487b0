/*
 * Runs UpdateManager against UpdateStandIn, a local update server whose served version, status,
 * corruption, redirects and request log the tests set and read. The manager's clock reads the
 * mutable now, so the six-hour interval is crossed by adding to it instead of sleeping. Calls run
 * under runBlocking, and downloads are checked through the files left in the cache's updates
 * folder.
 */
package com.calrenia.app.update

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.calrenia.app.stubs.UpdateStandIn
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val server = UpdateStandIn().start()
    private var now = 1_000_000L
    private val manager = UpdateManager(app, OkHttpClient(), server.manifestUrl, clock = { now })
    /**
     * File names in the updates cache folder; empty when the folder does not exist yet.
     */
    private val updates get() = File(app.cacheDir, UpdateManager.UPDATES_DIR).listFiles().orEmpty().map { it.name }

    @After fun tearDown() {
        manager.close()
        server.close()
    }

    private fun check() = runBlocking { manager.check(force = true) }

    @Test fun checkFindsUpToDateAvailableOrFailed() {
        server.versionCode = 9
        // Build 9 counts as up to date and 10 as available.
        assertTrue(check() is UpdateState.UpToDate)
        server.versionCode = 10
        assertEquals("2.4.0", (check() as UpdateState.Available).manifest.versionName)
        server.manifestStatus = 503
        // Failed may carry the manifest; copying with manifest = null makes the comparison about
        // the message alone.
        assertEquals(UpdateState.Failed("The update server returned HTTP 503.", null), check().let { (it as UpdateState.Failed).copy(manifest = null) })
    }

    @Test fun downloadKeepsOnlyAFileOfTheManifestsSizeAndSha256() {
        server.corrupt = true
        check()
        runBlocking { manager.download() }
        // A SHA-256 mismatch fails the download and leaves no file behind.
        assertEquals("The downloaded file failed its SHA-256 check.", (manager.state.value as UpdateState.Failed).message)
        assertEquals(emptyList<String>(), updates)

        server.corrupt = false
        runBlocking { manager.retry() }
        val ready = manager.state.value as UpdateState.ReadyToInstall
        assertEquals(listOf("CalreNia-10.apk"), updates)
        assertEquals(server.apk.size.toLong(), ready.file.length())
        // The lowercase hex of the served bytes, two digits per byte, must equal sha256Of of the
        // kept file.
        assertEquals(MessageDigest.getInstance("SHA-256").digest(server.apk).joinToString("") { "%02x".format(it) }, UpdateManager.sha256Of(ready.file))
    }

    @Test fun redirectsAreFollowedOnlyOnTheManifestsOrigin() {
        val hop = UpdateManager(app, OkHttpClient(), "${server.url}/app/latest.json", clock = { now })
        server.redirects["/app/latest.json"] = "/app/manifest.json"
        assertTrue(runBlocking { hop.check(force = true) } is UpdateState.Available)
        // localhost reaches this same server on the same port but is another origin, so the hop is
        // refused.
        server.redirects["/app/latest.json"] = server.manifestUrl.replace("127.0.0.1", "localhost")
        val refused = runBlocking { hop.check(force = true) } as UpdateState.Failed
        assertEquals("Refusing to fetch from localhost: updates only come from 127.0.0.1.", refused.message)
        assertEquals(2, server.requests.count { it == "/app/latest.json" })
        hop.close()
    }

    @Test fun automaticChecksWaitSixHoursAfterASuccessfulOne() {
        assertTrue(runBlocking { manager.check(force = false) } is UpdateState.Available)
        // One millisecond short of CHECK_INTERVAL_MS, the unforced check answers Available again
        // without a request.
        now += UpdateManager.CHECK_INTERVAL_MS - 1
        assertTrue(runBlocking { manager.check(force = false) } is UpdateState.Available)
        assertEquals(1, server.requests.count { it == "/app/manifest.json" })
        now += 1
        runBlocking { manager.check(force = false) }
        assertEquals(2, server.requests.count { it == "/app/manifest.json" })
    }
}
