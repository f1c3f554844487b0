package com.calrenia.app.alerts

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import com.calrenia.app.core.net.HaAuth
import com.calrenia.app.data.DemoResources
import com.calrenia.app.data.RitiRepository
import com.calrenia.app.stubs.HaStandIn
import com.calrenia.app.waitFor
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Robolectric provides the notification, alarm and connectivity shadows these tests read.
 */
@RunWith(RobolectricTestRunner::class)
class AlertServiceTest {
    private val ha = HaStandIn(DemoResources.classpath().entitiesJson()).start()
    /**
     * Stays null in tests that never build the service; tearDown skips it then.
     */
    private var service: ServiceController<AlertService>? = null
    /**
     * Signed in anew for each test after resetAlerts.
     */
    private lateinit var repository: RitiRepository
    /**
     * Shadow of the app's notification manager, read afresh on each access.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Records started services, which the start tests read one by one.
     */
    private val started get() = shadowOf(app as Application)

    /**
     * Clears process-wide alert state before signing in, so the new session is written into fresh
     * stores.
     */
    @Before fun setUp() {
        resetAlerts()
        repository = signedIn(ha)
    }

    @After fun tearDown() {
        service?.destroy()
        repository.close()
        ha.close()
    }

    private fun enable() = AlertPrefs.open(app).run { enabled = true; enabledServer = ha.url }

    /**
     * Builds and creates the service, then waits until the controller reports it connected.
     */
    private fun runService() {
        service = Robolectric.buildService(AlertService::class.java).create()
        waitFor("the connection") { AlertController.state.value.connection == AlertConnectionStatus.Connected }
    }

    /**
     * Alerts are posted under their alert id as tag with one shared notification id.
     */
    private fun alert(tag: String): Notification? = notifications.getNotification(tag, AlertNotifier.ALERT_NOTIFICATION_ID)

    /**
     * The service's own notification has no tag; its text shows the connection state.
     */
    private fun serviceText() = notifications.getNotification(null, AlertNotifier.SERVICE_NOTIFICATION_ID)?.extras?.getString(Notification.EXTRA_TEXT)

    /**
     * The tab named in the content intent's OPEN extra.
     */
    private fun Notification.opens(): String? = shadowOf(contentIntent).savedIntent.getStringExtra(AlertNotifier.EXTRA_OPEN)

    /**
     * Waits for a start of AlertService, then clears the record so the next call needs a new
     * start.
     */
    private fun awaitStart(why: String) {
        waitFor("the service start $why") { started.peekNextStartedService()?.component?.className == AlertService::class.java.name }
        started.clearStartedServices()
    }

    /**
     * Enabling, booting, resuming, a block-state change and a session for the saved server each
     * start the service.
     */
    @Test fun startsOnEnableOnBootAndOnResume() {
        // The permission result is granted from inside the enable request.
        AlertController.requestEnable { AlertController.onPermissionResult(app, true) }
        awaitStart("on enable")
        assertTrue(AlertPrefs.open(app).enabled)
        // Calls the receiver directly with the boot action.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        awaitStart("on boot")
        AlertController.onAppResumed(app)
        awaitStart("on resume")
        // BootReceiver's own block-state action, sent when notifications become unblocked.
        BootReceiver().onReceive(app, Intent(BootReceiver.ACTION_APP_BLOCK_STATE_CHANGED))
        awaitStart("when notifications are unblocked")
        // a server saved with a trailing slash is the session's server
        AlertPrefs.open(app).enabledServer = "${ha.url}/"
        AlertController.onSession(app, repository.session.value, repository.hasSavedSession)
        awaitStart("for the saved server")
        assertTrue(AlertPrefs.open(app).enabled)
    }

    /**
     * Connects, subscribes to entities, schedules an alarm for AlertTickReceiver, and a tick sends
     * a ping.
     */
    @Test fun connectsToHomeAssistantAndTicksByAlarm() {
        enable()
        runService()
        waitFor("the service notification") { serviceText() == "Connected to Home Assistant" }
        assertTrue(AlertController.state.value.lastConnectedMs > 0)
        assertTrue("subscribe_entities" in ha.requests)

        // The next scheduled alarm must fire AlertTickReceiver.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals(AlertTickReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
        // Invokes the tick directly instead of waiting for the alarm.
        AlertTickReceiver().onReceive(app, Intent())
        waitFor("the ping of the tick") { "ping" in ha.requests }
    }

    /**
     * Losing the network shows No network; its return reconnects; a keepalive change rebuilds the
     * connection.
     */
    @Test fun followsTheNetworkAndRebuildsWhenRestarted() {
        enable()
        runService()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        // Feeds the loss to every registered network callback.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        waitFor("the lost network") { AlertController.state.value.connection == AlertConnectionStatus.NoNetwork && serviceText() == "No network" }
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        waitFor("the reconnection") { AlertController.state.value.connection == AlertConnectionStatus.Connected }
        // Counts subscriptions so far, so the rebuild shows up as one more.
        val subscribed = ha.requests.count { it == "subscribe_entities" }
        // Switching keepalive mode must rebuild the connection, seen as a new subscribe_entities
        // request.
        AlertController.setKeepalive(app, KeepaliveMode.Fast)
        waitFor("the rebuilt connection") { ha.requests.count { it == "subscribe_entities" } > subscribed }
    }

    /**
     * A hot tent reading and a problem sensor each post an alert; the second goes to the urgent,
     * vibrating channel and opens Grow.
     */
    @Test fun anEntityThatBreaksARulePostsAnAlertThatOpensGrow() {
        enable()
        // read by the climate poll when the connection opens
        ha.setState("sensor.veg_tent_temperatur", "33.2")
        // The tent state is set before the service starts, so the climate poll reads it at
        // connection time.
        runService()
        waitFor("the tent alert") { alert("rule:temp:veg") != null }
        assertEquals("Veg tent temperature high", alert("rule:temp:veg")!!.extras.getString(Notification.EXTRA_TITLE))
        // sent by the stand-in as an entity change on the open connection
        ha.setState("binary_sensor.side_lights_uberhitzt", "on")
        // The second alert comes from a state change while the service is connected.
        waitFor("the alert") { alert("rule:problem:binary_sensor.side_lights_uberhitzt") != null }
        val posted = alert("rule:problem:binary_sensor.side_lights_uberhitzt")!!
        assertEquals("Side lights overheated", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(AlertNotifier.CHANNEL_URGENT, posted.channelId)
        // The channel the alert was posted on has vibration turned on.
        assertTrue(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(posted.channelId).shouldVibrate())
        assertEquals("Grow", posted.opens())
    }

    /**
     * Once registered, the push channel turns Active with the service running, and a pushed notice
     * becomes an alert opening the assistant.
     */
    @Test fun aPushThroughThePushChannelPostsAnAlert() {
        enable()
        // Registers the push channel before the service starts.
        AlertController.registerAgain(app)
        waitFor("the registration") { AlertController.state.value.push == PushChannelState.Registered }
        runService()
        waitFor("the push channel") { AlertController.state.value.push == PushChannelState.Active }
        assertEquals(1, ha.pushNotification(JSONObject().put("title", "Grow Diary").put("message", "The bloom tent needs water.")))
        waitFor("the push alert") { notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TEXT) == "The bloom tent needs water." } }
        val posted = notifications.allNotifications.first { it.extras.getString(Notification.EXTRA_TEXT) == "The bloom tent needs water." }
        assertEquals("Assistant", posted.opens())
        // The service confirms receipt back to Home Assistant.
        waitFor("the confirmation") { "mobile_app/push_notification_confirm" in ha.requests }
    }

    /**
     * Revoking the refresh token before the service starts leaves it unable to reconnect, so it
     * posts a sign-in notice and stops itself.
     */
    @Test fun aSessionThatIsGoneAsksToSignInAgain() {
        enable()
        // The session signedIn saved through AlertStores must carry a refresh token.
        val refresh = AlertStores.tokens(app).load()!!.refreshToken!!
        runBlocking { assertTrue(HaAuth().revoke(ha.url, refresh)) }
        service = Robolectric.buildService(AlertService::class.java).create()
        waitFor("the sign-in notice") { alert("signin") != null }
        assertEquals("Sign in again", alert("signin")!!.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(AlertConnectionStatus.SignInRequired, AlertController.state.value.connection)
        assertTrue(AlertPrefs.open(app).signInRequired)
        // The service called stopSelf rather than staying up without a session.
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }
}
