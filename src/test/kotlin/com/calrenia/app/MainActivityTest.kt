package com.calrenia.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.calrenia.app.data.DemoResources
import com.calrenia.app.data.Phase
import com.calrenia.app.alerts.resetAlerts
import com.calrenia.app.stubs.HaStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app from MainActivity: start, tabs, overlays and their back steps, the OPEN extra, banners. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    private val ha = HaStandIn(DemoResources.classpath().entitiesJson())

    /** Before the activity starts: the update check is not due, and the last manifest offers 2.4.0. */
    @get:Rule(order = 0) val before = object : ExternalResource() {
        // Runs before the order-1 rule creates MainActivity, so everything written here is in
        // place when the activity first reads it.
        override fun before() {
            // Clears alert state that an earlier test in the same JVM may have left behind.
            resetAlerts()
            ha.start()
            // commit() writes synchronously, so both values are stored before the activity starts;
            // the current time as last_check_at keeps the check from being due.
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("calrenia_update", Context.MODE_PRIVATE)
                .edit().putLong("last_check_at", System.currentTimeMillis()).putString("manifest_json", MANIFEST).commit()
        }
    }
    /**
     * Order 1 makes this rule, which launches MainActivity, wrap inside the order-0 setup rule.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @After fun tearDown() {
        ha.close()
        resetAlerts()
    }

    /**
     * A getter, so each read asks the current rule.activity's ViewModelProvider rather than
     * keeping a model from an earlier activity.
     */
    private val repository get() = ViewModelProvider(rule.activity)[RitiModel::class.java].repository

    /**
     * Fails with "timed out waiting for the screen" after 15 s; passing the rule lets Compose go
     * idle between polls.
     */
    private fun waitUntil(check: () -> Boolean) = waitFor("the screen", rule, check)

    /**
     * Searches the unmerged tree, so tags on children inside merged semantics count; true as soon
     * as one node matches.
     */
    private fun has(matcher: SemanticsMatcher) = rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Returns only once the bottom bar exists, so callers can click tabs right away.
     */
    private fun enterDemo() {
        waitUntil { has(hasTestTag("signin-demo")) }
        rule.onNodeWithTag("signin-demo").performScrollTo().performClick()
        waitUntil { has(hasTestTag("nav-grow")) }
    }

    private fun signInToServer() {
        waitUntil { has(hasTestTag("signin-url")) }
        rule.onNodeWithTag("signin-url").performTextReplacement(ha.url)
        rule.onNodeWithTag("signin-username").performTextInput("grower")
        rule.onNodeWithTag("signin-password").performTextInput("grow-secret")
        rule.onNodeWithTag("signin-submit").performScrollTo().performClick()
        waitUntil { has(hasTestTag("nav-grow")) }
    }

    /**
     * Clicks the tab and blocks until that same node reports itself selected.
     */
    private fun tab(tag: String) {
        rule.onNodeWithTag("nav-$tag").performClick()
        selected(tag)
    }

    /**
     * Tag and selection must hold on one node, so a selected node elsewhere does not satisfy the
     * wait.
     */
    private fun selected(tag: String) = waitUntil { has(hasTestTag("nav-$tag") and isSelected()) }

    /**
     * The dispatcher is called on the UI thread, the same way a system back press would go through
     * the callbacks the app registers.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /** What the system does for an alert's intent to the running singleTop activity. */
    private fun open(target: String) = rule.runOnUiThread {
        // The extra carries the tab name, e.g. "Assistant", as an alert's notification would.
        val intent = Intent(rule.activity, MainActivity::class.java).putExtra("com.calrenia.app.extra.OPEN", target)
        // Kept so the scenario's launching intent can be restored after onNewIntent.
        val launched = rule.activity.intent
        // onNewIntent is protected, so it is reached by reflection on Activity and dispatched to
        // the running activity's own override.
        Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(rule.activity, intent)
        // The scenario finds its activity by the launching intent when it closes it.
        rule.activity.intent = launched
    }

    /**
     * The demo entry must land on the grow tab with its list and the demo garden's name.
     */
    @Test fun startsAtSignInAndThePreviewShowsTheDemoGarden() {
        enterDemo()
        waitUntil { has(hasText("Demo garden")) && has(hasTestTag("grow-list")) }
        rule.onNodeWithTag("nav-grow").assertIsSelected()
    }

    /**
     * Visits the four other tabs, each hiding the grow list; a single back press then returns to
     * grow rather than stepping back through them.
     */
    @Test fun theFiveTabsSwitchAndBackReturnsToGrow() {
        enterDemo()
        for (tag in listOf("diary", "plants", "assistant", "more")) {
            tab(tag)
            waitUntil { !has(hasTestTag("grow-list")) }
        }
        back()
        waitUntil { has(hasTestTag("grow-list")) }
        rule.onNodeWithTag("nav-grow").assertIsSelected()
    }

    /**
     * The history screen is found through its fan's click label, e.g. "Show X history" gives the
     * name X to look for on the opened screen.
     */
    @Test fun climateHistoryOpensFromAFanAndBackClosesIt() {
        enterDemo()
        // The grow list is lazy, so scrolling to the first fan makes its node exist before the
        // search.
        rule.onNodeWithTag("grow-list").performScrollToNode(hasTestTag("grow-fan-0"))
        // Matches any node whose click action label ends in " history", whatever tag it carries.
        val history = SemanticsMatcher("opens a history") { it.config.getOrNull(SemanticsActions.OnClick)?.label?.endsWith(" history") == true }
        val fan = rule.onAllNodes(history)[0]
        // The matcher guarantees a label, so the !! cannot fail for the matched node.
        val name = fan.fetchSemanticsNode().config[SemanticsActions.OnClick].label!!.removePrefix("Show ").removeSuffix(" history")
        fan.performClick()
        // The grow list must be gone and the fan's name shown, so the history replaced the list.
        waitUntil { !has(hasTestTag("grow-list")) && has(hasText(name)) }
        back()
        waitUntil { has(hasTestTag("grow-list")) }
    }

    /**
     * Walks a stack of overlays (settings, plant detail, the plant's assistant, entry editor,
     * entry detail) and checks that each back press removes just the top one.
     */
    @Test fun eachOverlayOpensAndBackClosesIt() {
        enterDemo()
        tab("more")
        rule.onNodeWithTag("more-settings").performScrollTo().performClick()
        waitUntil { has(hasTestTag("settings-signout")) }
        back()
        waitUntil { has(hasTestTag("more-settings")) && !has(hasTestTag("settings-signout")) }
        tab("plants")
        waitUntil { has(hasTestTag("plant-card-s-aurora")) }
        rule.onNodeWithTag("plants-list").performScrollToNode(hasTestTag("plant-card-s-aurora"))
        rule.onNodeWithTag("plant-card-s-aurora").performClick()
        waitUntil { has(hasTestTag("plant-assistant")) }
        rule.onNodeWithTag("plant-assistant").performScrollTo().performClick()
        // The plant-assistant button disappearing shows the assistant replaced the plant detail
        // instead of opening beside it.
        waitUntil { has(hasTestTag("assistant-input")) && !has(hasTestTag("plant-assistant")) }
        back()
        // Back from the assistant returns to the plant detail, where the add-entry button lives.
        waitUntil { has(hasTestTag("plant-add-entry")) }
        rule.onNodeWithTag("plant-add-entry").performScrollTo().performClick()
        waitUntil { has(hasTestTag("entry-editor")) }
        back()
        // Entry cards share the "entry-" prefix with the editor, so the editor's tag is excluded.
        val entry = SemanticsMatcher("an entry card") { node ->
            node.config.getOrNull(SemanticsProperties.TestTag)?.let { it.startsWith("entry-") && it != "entry-editor" } == true
        }
        // The editor must close and at least one entry card must be present to open in the next
        // step.
        waitUntil { !has(hasTestTag("entry-editor")) && has(entry) }
        rule.onAllNodes(entry)[0].performScrollTo().performClick()
        waitUntil { has(hasTestTag("entry-detail")) }
        back()
        waitUntil { has(hasTestTag("plant-add-entry")) && !has(hasTestTag("entry-detail")) }
        // The last back leaves the plant detail for the plants list.
        back()
        waitUntil { has(hasTestTag("plants-list")) && !has(hasTestTag("plant-add-entry")) }
    }

    /**
     * The update screen must outlive an activity recreation, and back from it returns to grow with
     * the banner still shown.
     */
    @Test fun theUpdateBannerOpensTheUpdateScreenWhichSurvivesRecreation() {
        enterDemo()
        waitUntil { has(hasTestTag("update-banner")) }
        rule.onNodeWithTag("update-banner").performClick()
        waitUntil { has(hasTestTag("update-download")) }
        // Recreates MainActivity through the activity scenario held by the Compose rule.
        rule.activityRule.scenario.recreate()
        waitUntil { has(hasTestTag("update-download")) }
        back()
        // Back from the update screen returns to grow, where the banner is still offered.
        waitUntil { has(hasTestTag("grow-list")) && has(hasTestTag("update-banner")) }
    }

    /**
     * The model's update manager is checked first against a versionCode 9 manifest, then again
     * against versionCode 10 while grow is showing; the banner must appear after that second check
     * without leaving the screen.
     */
    @Test fun anUpdateFoundWhileGrowIsOnScreenShowsItsBanner() {
        val updates = ViewModelProvider(rule.activity)[RitiModel::class.java].updateManager
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("calrenia_update", Context.MODE_PRIVATE)
        // The replacement matches the exact text "versionCode":10 in MANIFEST, so that spacing
        // must stay as written there.
        prefs.edit().putString("manifest_json", MANIFEST.replace("\"versionCode\":10", "\"versionCode\":9")).commit()
        // runBlocking makes the check finish before the next step runs.
        runBlocking { updates.check(false) }
        enterDemo()
        waitUntil { has(hasTestTag("grow-list")) && has(hasText("Demo garden")) }
        prefs.edit().putString("manifest_json", MANIFEST).commit()
        runBlocking { updates.check(false) }
        waitUntil { has(hasTestTag("update-banner")) }
        rule.onNodeWithTag("update-banner").assertIsDisplayed()
    }

    /**
     * The first extra arrives while sign-in is showing and still selects the assistant tab once
     * the demo is entered; the second goes to the already running app.
     */
    @Test fun theOpenExtraSelectsItsTabOnStartAndOnANewIntent() {
        open("Assistant")
        enterDemo()
        selected("assistant")
        open("Grow")
        selected("grow")
    }

    @Test fun aServerWithoutTheDiaryShowsItsBannerOnMoreAndReconnectingWhenItGoesAway() {
        signInToServer()
        tab("more")
        waitUntil { has(hasText("Grow Diary is not installed on this server")) }
        ha.close()
        // Both the banner and the repository's session phase must show the reconnect, so the
        // screen follows the session state.
        waitUntil { has(hasTestTag("banner-reconnecting")) && repository.session.value.phase == Phase.RECONNECTING }
    }

    /**
     * A manifest at versionCode 10 and versionName 2.4.0; its sha256 is 64 hex characters built
     * from 32 repeats of "ab".
     */
    private companion object {
        val MANIFEST = """{"schema":1,"packageName":"com.calrenia.app","versionCode":10,"versionName":"2.4.0",
            "apkUrl":"https://updates.example/app/calrenia-2.4.0.apk","sha256":"${"ab".repeat(32)}","sizeBytes":1000}"""
    }
}
