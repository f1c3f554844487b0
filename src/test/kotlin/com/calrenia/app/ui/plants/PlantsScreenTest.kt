/*
 * Drives the plants tab under Robolectric on the demo garden: setup enters the demo, builds a
 * GardenStore on a main-dispatcher scope and composes PlantsScreen with two callbacks that record
 * the plant ids they receive. Tests find nodes by test tag in the unmerged tree and wait for them
 * instead of asserting at once. Teardown cancels the scope before closing the repository.
 */
package com.calrenia.app.ui.plants

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.calrenia.app.data.GardenStore
import com.calrenia.app.testRepository
import com.calrenia.app.ui.RitiTheme
import com.calrenia.app.waitFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Plants tab on the demo garden: the cards, the spaces tree, adding a plant, and the card's callbacks. */
@RunWith(RobolectricTestRunner::class)
// No screen-size qualifier: with one, Robolectric never idles a dialog holding a text field (robolectric#8460).
class PlantsScreenTest {
    @get:Rule val rule = createComposeRule()
    private val repository = testRepository("plants-test")
    /**
     * SupervisorJob keeps one failed child job from cancelling the others; the scope lives until
     * tearDown cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var store: GardenStore
    private val opened = mutableListOf<String>()
    private val newEntries = mutableListOf<String>()

    @Before fun openTheTab() {
        repository.enterDemo()
        store = GardenStore(repository, scope)
        // The third argument records ids into opened and the fourth into newEntries, so tests can
        // tell which callback a tap reached.
        rule.setContent { RitiTheme { PlantsScreen(repository, store, { opened += it }, { newEntries += it }) } }
        // No test starts before the first demo card exists.
        waitUntil { has(hasTestTag("plant-card-s-aurora")) }
    }

    @After fun tearDown() {
        scope.cancel()
        repository.close()
    }

    private fun waitUntil(check: () -> Boolean) = waitFor("the screen", rule, check)
    /**
     * The unmerged tree keeps the texts inside a card as nodes of their own, so hasAnyAncestor can
     * tie a text to one card.
     */
    private fun has(matcher: SemanticsMatcher) = rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Lazy items off screen may not be composed, so tests scroll the list to a tag before matching
     * or clicking it.
     */
    private fun scrollTo(tag: String) = rule.onNodeWithTag("plants-list").performScrollToNode(hasTestTag(tag))
    private fun on(tag: String) = hasAnyAncestor(hasTestTag(tag))

    @Test fun cardsShowPhaseAndPlaceAndTheSpacesTreeNestsThePlants() {
        // Sol's latest lifecycle entry is bloom; the three plants stand in the demo's garden room.
        waitUntil { has(hasText("Garden room") and on("plant-card-s-aurora")) }
        scrollTo("plant-card-s-basil")
        waitUntil { has(hasText("Bloom") and on("plant-card-s-basil")) }
        // The tab row lies inside plants-list, so it too is scrolled to first.
        scrollTo("plants-tab-spaces")
        rule.onNodeWithTag("plants-tab-spaces").performClick()
        waitUntil { has(hasTestTag("space-row-zone-veg")) }
        scrollTo("space-row-s-mint")
        assertFalse(has(hasText("Not placed")))
    }

    @Test fun aPlantIsAdded() {
        rule.onNodeWithTag("plant-add").performClick()
        rule.onNodeWithTag("subject-name").performTextInput("Thyme")
        rule.onNodeWithTag("subject-strain").performTextInput("Lemon thyme")
        rule.onNodeWithTag("subject-save").performClick()
        waitUntil { store.subjects.value.any { it.name == "Thyme" && it.strain == "Lemon thyme" && it.isPlant } }
        val id = store.subjects.value.first { it.name == "Thyme" }.id
        // The name field leaving the tree means the add dialog closed; the new card's tag carries
        // the id the store assigned.
        waitUntil { !has(hasTestTag("subject-name")) }
        scrollTo("plant-card-$id")
    }

    @Test fun aCardOpensItsPlantAndItsIconAsksForAnEntry() {
        scrollTo("plant-card-s-mint")
        rule.onNodeWithTag("plant-card-s-mint").performClick()
        scrollTo("plant-card-s-aurora")
        rule.onNodeWithTag("plant-card-entry-s-aurora").performClick()
        // Waiting on both lists and then comparing them whole shows that each tap fired its own
        // callback once, with its own plant id.
        waitUntil { opened.isNotEmpty() && newEntries.isNotEmpty() }
        assertEquals(listOf("s-mint"), opened)
        assertEquals(listOf("s-aurora"), newEntries)
    }
}
