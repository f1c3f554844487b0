package com.calrenia.app.ui.features

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.calrenia.app.testRepository
import com.calrenia.app.ui.RitiTheme
import com.calrenia.app.waitFor
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Assistant tab on the demo home, one test a job. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AssistantScreenTest {
    @get:Rule val rule = createComposeRule()
    private val repository = testRepository("assistant-test")

    @Before fun openTheAssistant() {
        repository.enterDemo()
        rule.setContent { RitiTheme { AssistantScreen(repository) } }
        waitUntil { has(hasTestTag("assistant-empty")) }
    }

    @After fun tearDown() = repository.close()

    private fun waitUntil(check: () -> Boolean) = waitFor("the screen", rule, check)

    private fun has(matcher: SemanticsMatcher) =
        rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun openDemoConversation() {
        rule.onNodeWithTag("assistant-history").performClick()
        waitUntil { has(hasTestTag("assistant-conversation-c-demo")) }
        rule.onNodeWithTag("assistant-conversation-c-demo").performClick()
        waitUntil { has(hasText("The garden looks settled", substring = true)) }
    }

    @Test fun conversationListOpensAConversation() = openDemoConversation()

    @Test fun aNewConversationStreamsTheReply() {
        rule.onNodeWithTag("assistant-input").performTextInput("How is the garden?")
        rule.onNodeWithTag("assistant-send").performClick()
        waitUntil { has(hasTestTag("assistant-turn")) }
        waitUntil { has(hasText("Your demo garden is doing well", substring = true) and hasTestTagAncestor("assistant-assistant-message")) }
    }

    private fun hasTestTagAncestor(tag: String) = androidx.compose.ui.test.hasAnyAncestor(hasTestTag(tag))
}
