package com.calrenia.app.ui.signin

import com.calrenia.app.testRepository
import com.calrenia.app.waitFor
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.calrenia.app.data.DemoResources
import com.calrenia.app.data.Phase
import com.calrenia.app.stubs.HaStandIn
import com.calrenia.app.ui.RitiTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInScreenTest {
    @get:Rule val rule = createComposeRule()
    private val ha = HaStandIn(DemoResources.classpath().entitiesJson()).start()
    private val repository = testRepository("signin-test")

    @After fun tearDown() {
        repository.close()
        ha.close()
    }

    private fun waitUntil(check: () -> Boolean) = waitFor("the screen", rule, check)

    @Test fun passwordSignInShowsTheServersRefusalThenConnects() {
        rule.setContent { RitiTheme { SignInScreen(repository) } }
        // Replacement rather than input, so any text already in the URL field is dropped.
        rule.onNodeWithTag("signin-url").performTextReplacement(ha.url)
        rule.onNodeWithTag("signin-username").performTextInput("grower")
        rule.onNodeWithTag("signin-password").performTextInput("nope")
        rule.onNodeWithTag("signin-submit").performScrollTo().performClick()
        // Waits until the message exists anywhere, then scrolls it into view to assert it is
        // displayed.
        waitUntil { rule.onAllNodesWithText("Wrong username or password.").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Wrong username or password.").performScrollTo().assertIsDisplayed()

        // The username stays as typed; only the password is replaced for the second submit.
        rule.onNodeWithTag("signin-password").performTextReplacement("grow-secret")
        rule.onNodeWithTag("signin-submit").performScrollTo().performClick()
        waitUntil { repository.session.value.phase == Phase.CONNECTED }
        // The expected name differs from the typed "grower", so it is the one the server reports.
        assertEquals("Grower", repository.session.value.userName)
    }

    @Test fun previewWithSampleHomeEntersTheDemo() {
        rule.setContent { RitiTheme { SignInScreen(repository) } }
        rule.onNodeWithTag("signin-demo").performScrollTo().performClick()
        // Waiting on entities too means the sample home has loaded, not only that the session is
        // flagged as demo.
        waitUntil { repository.session.value.isDemo && repository.entities.value.isNotEmpty() }
        assertTrue(repository.session.value.phase == Phase.CONNECTED)
    }
}
