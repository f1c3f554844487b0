/*
 * Checks that MainActivity, launched with a saved session and an OPEN extra of "Assistant", comes
 * up connected to the ha server with the assistant tab selected. The order-0 rule clears alerts,
 * starts ha with a long-lived token, installs the keystore provider, stamps an update check time
 * and saves the session. Only then does the order-1 rule launch the activity, so the session is in
 * the store before the activity starts. tearDown closes ha, clears alerts and removes the
 * provider.
 */
package com.calrenia.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.calrenia.app.core.net.SavedSession
import com.calrenia.app.core.net.TokenStore
import com.calrenia.app.data.DemoGateway
import com.calrenia.app.data.DemoResources
import com.calrenia.app.data.Phase
import com.calrenia.app.alerts.resetAlerts
import com.calrenia.app.stubs.HaStandIn
import com.calrenia.app.stubs.KeystoreStandIn
import java.security.Security
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A start as an alert notification makes it: a session saved in the encrypted store, OPEN=Assistant. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityRestoreTest {
    private val ha = HaStandIn(DemoResources.classpath().entitiesJson(), DemoGateway(Dispatchers.Default, DemoResources.classpath()))

    @get:Rule(order = 0) val saved = object : ExternalResource() {
        override fun before() {
            resetAlerts()
            // This is the same token string saved in the session below.
            ha.start().longLivedToken = "long-lived"
            KeystoreStandIn.install()
            val context = ApplicationProvider.getApplicationContext<Context>()
            // commit() writes synchronously, so the current time is stored under last_check_at
            // before the activity launches.
            context.getSharedPreferences("calrenia_update", Context.MODE_PRIVATE).edit()
                .putLong("last_check_at", System.currentTimeMillis()).commit()
            TokenStore.deferred(context).save(SavedSession(serverUrl = ha.url, userName = "Grower", longLivedToken = "long-lived"))
        }
    }
    private val open = Intent().setClassName("com.calrenia.app", "com.calrenia.app.MainActivity")
        .putExtra("com.calrenia.app.extra.OPEN", "Assistant")
    @get:Rule(order = 1) val rule = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(open)) { scenarioRule ->
        var activity: MainActivity? = null
        scenarioRule.scenario.onActivity { activity = it }
        // onActivity runs its action before returning, so activity is already set when it is
        // dereferenced here.
        activity!!
    }

    @After fun tearDown() {
        ha.close()
        resetAlerts()
        // the provider is JVM-wide; the other tests start without a keystore, as they do alone
        Security.removeProvider("AndroidKeyStore")
    }

    @Test fun aSavedSessionStartsSignedInOnTheTabTheOpenExtraNames() {
        // session is fetched before the wait but only read afterwards through value, so the
        // assertion sees the state reached after restore.
        val session = ViewModelProvider(rule.activity)[RitiModel::class.java].repository.session
        waitFor("the restored session", rule) {
            rule.onAllNodes(hasTestTag("nav-assistant")).fetchSemanticsNodes().isNotEmpty()
        }
        // Pairing phase with URL checks both in one assertion, and a failure reports both values
        // together.
        assertEquals(Phase.CONNECTED to ha.url, session.value.phase to session.value.serverUrl)
        rule.onNodeWithTag("nav-assistant").assertIsSelected()
    }
}
