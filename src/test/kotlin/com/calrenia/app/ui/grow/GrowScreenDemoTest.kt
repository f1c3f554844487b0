/*
 * Drives GrowScreen against a demo repository on a fixed 411×891 dp Robolectric screen. Before
 * each test, openTheDashboard enters demo mode, sets the content and waits for the "grow-list"
 * tag. Tests read their expected readings from repository.entities rather than hard-coding them,
 * so they follow whatever the demo data holds. They confirm each effect by polling with waitUntil.
 * One test checks that a staged toggle changes nothing until applied. Another checks that the mute
 * stepper writes straight away.
 */
package com.calrenia.app.ui.grow

import com.calrenia.app.testRepository
import com.calrenia.app.waitFor
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import com.calrenia.app.ui.RitiTheme
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Grow tab on the demo home: what it shows and the controls that act at once or stage. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GrowScreenDemoTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Each test instance gets its own repository under this name; tearDown closes it.
     */
    private val repository = testRepository("grow-demo-test")

    /**
     * Demo mode is entered before the content is set. The wait on "grow-list" keeps every test
     * from acting before the list has composed.
     */
    @Before fun openTheDashboard() {
        repository.enterDemo()
        rule.setContent { RitiTheme { GrowScreen(repository) } }
        waitUntil { has(hasTestTag("grow-list")) }
    }

    @After fun tearDown() = repository.close()

    /**
     * Polls the check through the shared waitFor helper, labelled "the screen".
     */
    private fun waitUntil(check: () -> Boolean) = waitFor("the screen", rule, check)

    /**
     * The unmerged tree keeps child text nodes separate from merged clickable parents, so text can
     * be matched together with an ancestor tag.
     */
    private fun has(matcher: androidx.compose.ui.test.SemanticsMatcher) =
        rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Scrolls the lazy list first so the tagged item is composed before it is looked up; items off
     * screen have no node to find.
     */
    private fun scrollTo(tag: String): SemanticsNodeInteraction {
        rule.onNodeWithTag("grow-list").performScrollToNode(hasTestTag(tag))
        return rule.onNodeWithTag(tag)
    }

    /**
     * getValue throws if the demo data lacks the entity, which fails the test at once.
     */
    private fun state(id: String) = repository.entities.value.getValue(id).state

    @Test fun dashboardShowsTheTentFromTheEntities() {
        // Locale.ROOT keeps a decimal point whatever the JVM default locale is. For example, a
        // state of "24.46" becomes "24.5", the text the ring should show.
        val temp = String.format(Locale.ROOT, "%.1f", state("sensor.veg_tent_temperatur").toDouble())
        rule.onNodeWithTag("grow-ring-veg").assertExists()
        waitUntil { has(hasText(temp) and hasAnyAncestorTag("grow-ring-veg")) }
        // Humidity appears rounded to a whole number, so 61.4 would become "61".
        val rh = state("sensor.veg_tent_luftfeuchtigkeit").toDouble().let { Math.round(it).toString() }
        waitUntil { has(hasText(rh) and hasAnyAncestorTag("grow-ring-veg")) }
    }

    @Test fun stageTabsSwitchTheTent() {
        rule.onNodeWithTag("grow-tab-bloom").performClick()
        waitUntil { has(hasTestTag("grow-ring-bloom")) }
        rule.onNodeWithTag("grow-tab-veg").performClick()
        waitUntil { has(hasTestTag("grow-ring-veg")) }
    }

    /**
     * Tapping the light only stages a toggle, and the discard button appears. After discarding,
     * the button goes away and the switch's entity state is as before.
     */
    @Test fun aStagedToggleIsDiscarded() {
        val before = state("switch.tasmota_162")
        scrollTo("grow-light-veg").performClick()
        waitUntil { has(hasTestTag("grow-discard")) }
        rule.onNodeWithTag("grow-discard").performClick()
        waitUntil { !has(hasTestTag("grow-discard")) }
        assertEquals(before, state("switch.tasmota_162"))
    }

    /**
     * The demo starts at 30 minutes. Each mute button writes its step straight to the entity
     * without staging: 30 → 35 → 30.
     */
    @Test fun muteDurationIsWrittenAtOnce() {
        assertEquals(30.0, state("input_number.brummer_mute_duration_min").toDouble(), 0.0)
        rule.onNodeWithContentDescription("Longer mute").performClick()
        waitUntil { state("input_number.brummer_mute_duration_min").toDouble() == 35.0 }
        rule.onNodeWithContentDescription("Shorter mute").performClick()
        waitUntil { state("input_number.brummer_mute_duration_min").toDouble() == 30.0 }
    }

    /**
     * Picking 7D must leave that pill selected within the chart's own subtree.
     */
    @Test fun climateChartRangePills() {
        scrollTo("grow-climate-chart")
        rule.onNode(hasText("7D") and hasAnyAncestorTag("grow-climate-chart")).performClick()
        waitUntil { has(hasText("7D") and isSelected() and hasAnyAncestorTag("grow-climate-chart")) }
        // Scrubbing shows the tooltip with the readings under the finger.
        waitUntil { !has(hasText("Loading\u2026") and hasAnyAncestorTag("grow-climate-chart")) }
        // Press at the centre, drag 20 px right and lift; the tooltip should then show a reading
        // in °C.
        rule.onNodeWithTag("grow-climate-chart").performTouchInput { down(center); moveBy(Offset(20f, 0f)); up() }
        waitUntil { has(hasText(" \u00b0C", substring = true) and hasAnyAncestorTag("grow-climate-chart")) }
    }

    /**
     * Tapping the power graph opens a panel with range pills. The 6H pill becomes selected once
     * clicked.
     */
    @Test fun powerGraphOpensAndItsRangeChanges() {
        rule.onNodeWithTag("grow-power-graph").performClick()
        waitUntil { has(hasText("6H") and hasAnyAncestorTag("grow-power")) }
        rule.onNode(hasText("6H") and hasAnyAncestorTag("grow-power")).performClick()
        waitUntil { has(hasText("6H") and isSelected() and hasAnyAncestorTag("grow-power")) }
    }

    /**
     * A device row is tagged by its entity id; tapping it opens the switch-history view.
     */
    @Test fun aDevicesSwitchHistoryOpens() {
        scrollTo("grow-device-switch.tasmota_234").performClick()
        waitUntil { has(hasTestTag("grow-switch-history")) }
    }

    /**
     * The camera tile first shows a still image; tapping it opens the live frame.
     */
    @Test fun cameraTileShowsAStillAndOpensTheLiveView() {
        scrollTo("grow-camera-camera.riti_cam_veg_tent")
        waitUntil { has(hasTestTag("grow-camera-still")) }
        rule.onNodeWithTag("grow-camera-camera.riti_cam_veg_tent").performClick()
        waitUntil { has(hasTestTag("grow-camera-live-frame")) }
    }

    /**
     * Matches any node with a tagged ancestor; every assertion scoped to the ring, chart or power
     * panel combines this with its text matcher.
     */
    private fun hasAnyAncestorTag(tag: String) = androidx.compose.ui.test.hasAnyAncestor(hasTestTag(tag))
}
