/*
 * Checks that the assistant settings card, composed before the repository has a session, shows no
 * "connect first" error and then loads the demo's model on its own once `enterDemo` runs.
 */
package com.calrenia.app.ui.features

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.calrenia.app.testRepository
import com.calrenia.app.ui.RitiTheme
import com.calrenia.app.waitFor
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AssistantSettingsCardTest {
    @get:Rule val rule = createComposeRule()
    private val repository = testRepository("assistant-card-test")

    @After fun tearDown() = repository.close()

    @Test fun cardLoadsOnceTheSessionIsReadyInsteadOfFailingBefore() {
        rule.setContent { RitiTheme { Column { AssistantSettingsCard(repository) } } }
        rule.waitForIdle()
        // No error must show while there is no session yet, and the later wait proves the card
        // reloads without being recomposed by the test.
        assertTrue(rule.onAllNodesWithText("Connect to Home Assistant first", substring = true).fetchSemanticsNodes().isEmpty())
        repository.enterDemo()
        waitFor("the demo's model", rule) { rule.onAllNodesWithText("Offline demonstration").fetchSemanticsNodes().isNotEmpty() }
    }
}
