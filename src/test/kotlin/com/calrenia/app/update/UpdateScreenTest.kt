/*
 * Composes UpdateBanner, fed from manager.state, above UpdateScreen, both over one UpdateManager
 * pointed at UpdateStandIn, and checks that they follow the manager through check, download and
 * install. The install test reaches ready-to-install directly, then makes Robolectric's package
 * manager refuse and later allow installs, reading each started activity. FileProvider's cached
 * roots are cleared before and after each test.
 */
package com.calrenia.app.update

import android.app.Application
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.calrenia.app.stubs.UpdateStandIn
import com.calrenia.app.ui.RitiTheme
import com.calrenia.app.waitFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class UpdateScreenTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val server = UpdateStandIn().start()
    private val manager = UpdateManager(app, OkHttpClient(), server.manifestUrl)
    private var bannerTaps = 0

    /** FileProvider keeps each authority's roots for the process, but every test has its own cache folder. */
    private fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    @Before fun setUp() {
        forgetFileProviderRoots()
        rule.setContent {
            RitiTheme {
                Column {
                    val state by manager.state.collectAsState()
                    UpdateBanner(state, onOpen = { bannerTaps++ })
                    // The third callback launches a forced check on a new IO scope, so the click
                    // returns at once and the test waits for the state.
                    UpdateScreen(manager, {}, { CoroutineScope(Dispatchers.IO).launch { manager.check(force = true) } })
                }
            }
        }
    }

    @After fun tearDown() {
        forgetFileProviderRoots()
        manager.close()
        server.close()
    }

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun click(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performClick()

    @Test fun screenAndBannerFollowTheManager() {
        // Before any check the banner says nothing of 2.4.0, while the screen already shows the
        // installed build.
        assertTrue(!shows("CalreNia 2.4.0 is available"))
        assertTrue(shows("Installed 2.3.0 (build 9)"))
        click("update-check")
        waitFor("the available update", rule) { shows("CalreNia 2.4.0 is available") && shows("Download update") }
        // A banner tap goes to onOpen, counted once.
        rule.onNodeWithTag("update-banner").performClick()
        assertEquals(1, bannerTaps)
        click("update-download")
        waitFor("the verified download", rule) { shows("CalreNia 2.4.0 is ready to install") && shows("Install update") }
    }

    @Test fun installAsksForThePermissionThenOpensTheInstallerThroughTheFileProvider() {
        // Check and download run directly, so the test starts at the install button.
        runBlocking { manager.check(force = true); manager.download() }
        val started = shadowOf(app as Application)
        // With installs not permitted, the first install tap shows the hint instead of launching
        // an installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        waitFor("the install button", rule) { shows("Install update") }
        click("update-install")
        waitFor("the permission hint", rule) { shows("Allow CalreNia to install updates, then come back.") }
        click("update-allow")
        val settings = started.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        // The settings intent names this package through a package: URI.
        assertEquals("package:com.calrenia.app", settings.dataString)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        click("update-install")
        val installer = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The APK is offered through the fileprovider authority under the updates path, typed as a
        // package archive, with read permission granted to the installer.
        assertEquals("content://com.calrenia.app.fileprovider/updates/CalreNia-10.apk", installer.dataString)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The manager records that installation was attempted.
        assertTrue(manager.installAttempted)
    }
}
