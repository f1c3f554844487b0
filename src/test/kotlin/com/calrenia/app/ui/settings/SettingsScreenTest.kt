package com.calrenia.app.ui.settings

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.calrenia.app.alerts.AlertController
import com.calrenia.app.alerts.AlertPrefs
import com.calrenia.app.alerts.KeepaliveMode
import com.calrenia.app.alerts.LocalNotificationPermissionRequest
import com.calrenia.app.alerts.NotificationPermissionRequest
import com.calrenia.app.alerts.app
import com.calrenia.app.alerts.resetAlerts
import com.calrenia.app.alerts.signedIn
import com.calrenia.app.data.DemoGateway
import com.calrenia.app.data.DemoResources
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.Phase
import com.calrenia.app.data.RitiRepository
import com.calrenia.app.stubs.HaStandIn
import com.calrenia.app.ui.RitiTheme
import com.calrenia.app.update.UpdateManager
import com.calrenia.app.waitFor
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = createComposeRule()
    /** The integration, except that it takes assistant settings the way a server does. */
    private val written: MutableList<JSONObject> = Collections.synchronizedList(ArrayList())
    private val demo = DemoGateway(Dispatchers.Default, DemoResources.classpath())
    /**
     * Kotlin delegation hands every Gateway member to demo; only call is overridden.
     */
    private val diary = object : Gateway by demo {
        // For a name ending in config/set_ai, records the request, copies the demo's config/get_ai
        // answer through its JSON text, overlays each key of the request onto the copy and returns
        // it; demo's own answer object is not changed. Example: {"model":"local-13b"} over a
        // config whose model is Offline demonstration returns that config with model local-13b.
        // Every other name goes to demo unchanged.
        override suspend fun call(name: String, data: JSONObject): Any? =
            if (name.endsWith("config/set_ai")) JSONObject(demo.call("config/get_ai").toString()).also { config ->
                written += data
                data.keys().forEach { config.put(it, data.get(it)) }
            } else demo.call(name, data)
    }
    private val ha = HaStandIn(DemoResources.classpath().entitiesJson(), diary).start()
    private lateinit var repository: RitiRepository
    /**
     * Read each time the request fires, so a test can change the answer between taps.
     */
    private var permissionAnswer = true
    /**
     * Stands in for the system prompt: it reports permissionAnswer straight to
     * AlertController.onPermissionResult.
     */
    private val permission = NotificationPermissionRequest { AlertController.onPermissionResult(app, permissionAnswer) }

    @Before fun setUp() {
        resetAlerts()
        repository = signedIn(ha)
        waitFor("the session") { repository.session.value.phase == Phase.CONNECTED && repository.session.value.diaryAvailable }
        rule.setContent {
            CompositionLocalProvider(LocalNotificationPermissionRequest provides permission) {
                RitiTheme { SettingsScreen(repository, UpdateManager(app, OkHttpClient()), {}, {}, {}) }
            }
        }
    }

    @After fun tearDown() {
        repository.close()
        ha.close()
    }

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun click(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performClick()
    /**
     * Takes the next intent Robolectric recorded as started through the application, so successive
     * calls see successive launches.
     */
    private fun startedActivity(): Intent = shadowOf(app as Application).nextStartedActivity

    @Test fun alertsSwitchAsksForNotificationsThenTurnsAlertsOnAndOff() {
        permissionAnswer = false
        click("settings-alerts")
        // A refusal must show the hint and leave alerts disabled; the next tap, answered yes,
        // enables them and registers exactly once.
        waitFor("the refusal", rule) { shows("Allow notifications for CalreNia to receive alerts.") }
        assertFalse(AlertPrefs.open(app).enabled)
        permissionAnswer = true
        click("settings-alerts")
        waitFor("alerts on and registered", rule) { AlertPrefs.open(app).enabled && shows("Registered") }
        assertEquals(1, ha.registrations.size)
        click("settings-alerts")
        // The "Last connected" text disappearing marks alerts as switched off.
        waitFor("alerts off", rule) { !shows("Last connected") }
        assertFalse(AlertPrefs.open(app).enabled)
    }

    @Test fun registerThisPhoneAgainstHomeAssistant() {
        // Turns alerts on through the prefs and a refresh, bypassing the switch and its permission
        // step.
        AlertPrefs.open(app).enabled = true
        AlertController.refresh(app)
        click("settings-alerts-register")
        waitFor("the registration", rule) { shows("Registered") }
        val registration = ha.registrations.single()
        // The registration carries the package name as app_id, the stored device id and the
        // websocket push flag in app_data.
        assertEquals("com.calrenia.app", registration.getString("app_id"))
        assertEquals(AlertPrefs.open(app).deviceId, registration.getString("device_id"))
        assertTrue(registration.getJSONObject("app_data").getBoolean("push_websocket_channel"))
    }

    @Test fun keepAliveChoiceIsStoredAndRestartsTheService() {
        val restarts = AlertController.restarts.value
        rule.onNodeWithText("Fast").performScrollTo().performClick()
        waitFor("the fast keep-alive", rule) { shows(keepaliveText(KeepaliveMode.Fast)) }
        assertEquals(KeepaliveMode.Fast, AlertPrefs.open(app).keepalive)
        // Choosing a mode bumps the restart counter by exactly one.
        assertEquals(restarts + 1, AlertController.restarts.value)
    }

    @Test fun batteryButtonAsksForTheExemption() {
        click("settings-alerts-battery")
        val intent = startedActivity()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
        assertEquals("package:" + app.packageName, intent.dataString)
    }

    @Test fun blockedNotificationsOpenTheNotificationSettings() {
        // Robolectric's NotificationManager shadow now reports notifications as blocked, so with
        // alerts on the screen offers the settings link.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        AlertPrefs.open(app).enabled = true
        AlertController.refresh(app)
        waitFor("the blocked notice", rule) { shows("Open notification settings") }
        rule.onNodeWithText("Open notification settings").performScrollTo().performClick()
        val intent = startedActivity()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        assertEquals(app.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test fun testAlertIsPosted() {
        click("settings-alerts-test")
        // No wait follows the click, so the notification must already be posted when it returns;
        // single() fails on none or several.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Test notification", posted.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun openHomeAssistantOpensTheServer() {
        click("settings-open-ha")
        val intent = startedActivity()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The opened URI is the server URL with a trailing slash.
        assertEquals(ha.url + "/", intent.dataString)
    }

    @Test fun assistantCardChangesTheModelThroughConfigSetAi() {
        waitFor("the assistant card", rule) { shows("OpenAI-compatible API") && shows("Offline demonstration") }
        click("assistant-settings-model")
        rule.onNodeWithTag("assistant-settings-field").performTextReplacement("local-13b")
        rule.onNodeWithTag("assistant-settings-continue").performClick()
        // Continue shows the old and new model for confirmation before Save sends anything.
        rule.onNodeWithText("Model for OpenAI-compatible API: Offline demonstration → local-13b.").assertExists()
        rule.onNodeWithText("Save").performClick()
        waitFor("the saved model", rule) { shows("local-13b") }
        // Only the changed key is sent: written holds one request whose body is just the new
        // model.
        assertEquals("{\"model\":\"local-13b\"}", written.single().toString())
    }

    @Test fun signOutRevokesTheSession() {
        rule.onNodeWithTag("settings-signout").performScrollTo().performClick()
        waitFor("the dialog", rule) { shows("Sign out?") }
        // Limiting the match to a node inside the dialog picks its confirm button over any other
        // "Sign out" text.
        rule.onNode(hasText("Sign out") and hasAnyAncestor(isDialog())).performClick()
        // Sign-out must both leave the connected phase and have `ha` record one revoked token, and
        // afterwards no session is saved.
        waitFor("the sign-out", rule) { repository.session.value.phase != Phase.CONNECTED && ha.revokedTokens.size == 1 }
        assertFalse(repository.hasSavedSession)
    }
}
