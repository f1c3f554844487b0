package com.calrenia.app.ui.grow

import com.calrenia.app.testRepository
import com.calrenia.app.waitFor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import com.calrenia.app.data.DemoResources
import com.calrenia.app.data.Phase
import com.calrenia.app.stubs.HaStandIn
import com.calrenia.app.ui.ClimateHistoryScreen
import com.calrenia.app.ui.RitiTheme
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Grow tab signed in to the stand-in server: writes reach it, and its custom file and history are read. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GrowScreenServerTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Started when the test instance is built, so each test gets a fresh server, which tearDown
     * closes.
     */
    private val ha = HaStandIn(DemoResources.classpath().entitiesJson()).start()
    private val repository = testRepository("grow-server-test")
    /**
     * Pairs of entity id and display name, in the order the screen reported them.
     */
    private val opened = mutableListOf<Pair<String, String>>()

    /**
     * The repository is closed before the server it talks to.
     */
    @After fun tearDown() {
        repository.close()
        ha.close()
    }

    private fun waitUntil(check: () -> Boolean) = waitFor("the screen", rule, check)

    private fun has(matcher: androidx.compose.ui.test.SemanticsMatcher) =
        rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun signIn() {
        runBlocking { repository.signIn(ha.url, "grower", "grow-secret") }
        // Both conditions are needed: a connected session can still have an empty entity map, and
        // the screen reads its tents from that map.
        waitUntil { repository.session.value.phase == Phase.CONNECTED && repository.entities.value.isNotEmpty() }
    }

    private fun openGrow() {
        signIn()
        rule.setContent { RitiTheme { GrowScreen(repository, onEntityChange = { id, name -> opened += id to name }) } }
        waitUntil { has(hasTestTag("grow-list")) }
    }

    /**
     * The switch starts on. The staged toggle reaches the server only after Apply, as "off". The
     * Apply button then disappears once nothing is pending.
     */
    @Test fun aStagedLightToggleIsAppliedOnTheServer() {
        assertEquals("on", ha.state("switch.tasmota_162")!!.getString("state"))
        openGrow()
        rule.onNodeWithTag("grow-list").performScrollToNode(hasTestTag("grow-light-veg"))
        rule.onNodeWithTag("grow-light-veg").performClick()
        waitUntil { has(hasTestTag("grow-apply")) }
        rule.onNodeWithTag("grow-apply").performClick()
        waitUntil { ha.state("switch.tasmota_162")!!.getString("state") == "off" }
        waitUntil { !has(hasTestTag("grow-apply")) }
    }

    @Test fun indicatorChipsComeFromTheCustomFileAndOpenTheHistory() {
        // The indicator's entity, name and texts come only from this custom JSON. The chip is
        // tagged by its entity, and tapping it reports that id with the name "Heater".
        ha.customJson = """{"indicators":[{"entity":"switch.tasmota_234","name":"Heater","icon":"power","alert_state":"off","ok_text":"RUNNING","alert_text":"STOPPED"}]}"""
        openGrow()
        waitUntil { has(hasTestTag("grow-indicator-switch.tasmota_234")) }
        rule.onNodeWithTag("grow-indicator-switch.tasmota_234").performClick()
        waitUntil { opened.isNotEmpty() }
        assertEquals("switch.tasmota_234" to "Heater", opened.single())
    }

    @Test fun aRefusedMuteDurationShowsTheErrorRowUntilDismissed() {
        // The bounds cross (min above max), so the app's next value is min and the server refuses it.
        ha.setState("input_number.brummer_mute_duration_min", "60.0", JSONObject().put("min", 50).put("max", 40).put("step", 5))
        openGrow()
        waitUntil { repository.entities.value["input_number.brummer_mute_duration_min"]?.state == "60.0" }
        // One shorter-mute tap triggers the refused write.
        rule.onNodeWithContentDescription("Shorter mute").performClick()
        // The row is inserted above the first visible item, so the list is scrolled back to its top.
        waitUntil { rule.onNodeWithTag("grow-list").performScrollToIndex(0); has(hasText("Mute duration not changed", substring = true)) }
        // Dismissing removes the error row.
        rule.onNodeWithText("Dismiss").performClick()
        waitUntil { !has(hasText("Mute duration not changed", substring = true)) }
    }

    /**
     * ClimateHistoryScreen gets the entity id and title, and a no-op trailing callback. It must
     * load that entity's history from the server and show the given title.
     */
    @Test fun climateHistoryScreenLoadsTheEntitysHistory() {
        signIn()
        rule.setContent { RitiTheme { ClimateHistoryScreen(repository, "sensor.veg_tent_temperatur", "Veg temperature") {} } }
        waitUntil { has(hasText("from Home Assistant history", substring = true)) }
        rule.onNodeWithText("Veg temperature").assertExists()
    }
}
