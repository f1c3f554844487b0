/*
 * Tests PlantDetailScreen for the demo subject "s-basil", which is shown as "Sol". openSol enters
 * demo mode and builds a GardenStore on a scope that runs on Dispatchers.Main.immediate. It then
 * sets the content with two no-op lambdas, a lambda that records new-entry subject ids and one
 * that counts assistant requests. Tests confirm each change both in the store's subjects and
 * placements and on screen. tearDown cancels the scope before closing the repository the store
 * reads from.
 */
package com.calrenia.app.ui.plants

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.calrenia.app.data.GardenStore
import com.calrenia.app.testRepository
import com.calrenia.app.ui.RitiTheme
import com.calrenia.app.ui.jsonOf
import com.calrenia.app.waitFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A plant's page on the demo garden: what it shows, edit, move, archive and restore, and its two callbacks. */
// No screen-size qualifier: with one, Robolectric never idles a dialog holding a text field (robolectric#8460).
@RunWith(RobolectricTestRunner::class)
class PlantDetailScreenTest {
    @get:Rule val rule = createComposeRule()
    private val repository = testRepository("plant-detail-test")
    /**
     * SupervisorJob keeps one failing child from cancelling the others; Main.immediate runs work
     * on the Robolectric main looper.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Set in openSol, because it needs the repository after demo mode has been entered.
     */
    private lateinit var store: GardenStore
    private val newEntries = mutableListOf<String>()
    private var asked = 0

    @Before fun openSol() {
        repository.enterDemo()
        store = GardenStore(repository, scope)
        rule.setContent {
            RitiTheme { PlantDetailScreen(repository, store, "s-basil", {}, {}, { newEntries += it }, { asked++ }) }
        }
        // Waiting for the subjects too matters, since sol() uses first, which throws when the list
        // lacks the plant.
        waitUntil { has(hasText("Sol")) && store.subjects.value.isNotEmpty() }
    }

    @After fun tearDown() {
        scope.cancel()
        repository.close()
    }

    private fun waitUntil(check: () -> Boolean) = waitFor("the screen", rule, check)
    private fun has(matcher: SemanticsMatcher) = rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun sol() = store.subjects.value.first { it.id == "s-basil" }

    /**
     * Checks that the phase day count, the location, a bloom entry and an open placement period
     * ("– now") all appear.
     */
    @Test fun showsPhaseLocationEntriesAndPlacementHistory() {
        waitUntil { has(hasText("Day 3 · since", substring = true)) }
        waitUntil { has(hasText("Garden room")) && has(hasTestTag("entry-phase-sol-bloom")) }
        assertTrue(has(hasText("In zone · ", substring = true) and hasText("– now", substring = true)))
    }

    /**
     * Renaming changes only the name; the strain stays as it was.
     */
    @Test fun editRenamesThePlant() {
        rule.onNodeWithContentDescription("Edit plant").performClick()
        rule.onNodeWithTag("subject-name").performTextReplacement("Sol II")
        rule.onNodeWithTag("subject-save").performClick()
        waitUntil { sol().name == "Sol II" && has(hasText("Sol II")) }
        assertEquals("Cherry tomato", sol().strain)
    }

    /**
     * Creates a zone through the repository on the test scope, then waits for the store to list it
     * before using its id.
     */
    @Test fun moveToAnotherZone() {
        scope.launch { repository.call("subject/create", jsonOf("kind" to "zone", "name" to "Bloom tent")) }
        waitUntil { store.subjects.value.any { it.name == "Bloom tent" } }
        val tent = store.subjects.value.first { it.name == "Bloom tent" }.id
        // Move targets are tagged by subject id, and the move needs the "Move here" confirmation.
        rule.onNodeWithTag("plant-move").performScrollTo().performClick()
        rule.onNodeWithTag("plant-move-target-$tent").performClick()
        rule.onNodeWithText("Move here").performClick()
        // After the move the plant's placements hold exactly the new tent.
        waitUntil { store.placements.value["s-basil"]?.map { it.targetId } == listOf(tent) }
        // The history now holds the closed garden-room period and the open one in the tent.
        waitUntil { rule.onAllNodes(hasText("In zone · ", substring = true)).fetchSemanticsNodes().size == 2 }
    }

    /**
     * Archiving and restoring each need a confirming tap; the action button switches label with
     * the state.
     */
    @Test fun archiveThenRestore() {
        rule.onNodeWithText("Archive plant").performScrollTo().performClick()
        rule.onNodeWithText("Archive").performClick()
        waitUntil { sol().isArchived && has(hasText("Restore plant")) }
        rule.onNodeWithText("Restore plant").performScrollTo().performClick()
        rule.onNodeWithText("Restore").performClick()
        waitUntil { !sol().isArchived && has(hasText("Archive plant")) }
    }

    /**
     * Both buttons pass out the plant: a new entry records "s-basil" once, and the assistant
     * callback runs once.
     */
    @Test fun addEntryAndAskTheAssistantGoOutWithThePlant() {
        rule.onNodeWithTag("plant-add-entry").performScrollTo().performClick()
        rule.onNodeWithTag("plant-assistant").performScrollTo().performClick()
        waitUntil { newEntries.isNotEmpty() && asked == 1 }
        assertEquals(listOf("s-basil"), newEntries)
    }
}
