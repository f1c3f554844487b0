/*
 * Drives the More tab and each page it opens against the demo repository under Robolectric. The
 * screen is composed with `gateway.value`, so a test can swap in a delayed gateway before acting.
 * Small helpers wait for text to appear or vanish, tap or confirm by label, and open pages by
 * their `more-` test tag. Each test works a page through its flow and checks the outcome both on
 * screen and in the repository.
 */
package com.calrenia.app.ui.features

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.calrenia.app.data.Gateway
import com.calrenia.app.testRepository
import com.calrenia.app.ui.RitiTheme
import com.calrenia.app.ui.prettyTime
import com.calrenia.app.waitFor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The More tab on the demo home: each page it opens, doing its work against the demo gateway. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MoreScreenDemoTest {
    @get:Rule val rule = createComposeRule()
    private val repository = testRepository("more-demo-test")
    /**
     * Set by the settings callback passed to `MoreScreen` and checked by
     * `settingsRowCallsOnSettings`.
     */
    private var settingsOpened = false
    /**
     * Held in compose state, so assigning a new gateway recomposes `MoreScreen` with it.
     */
    private val gateway = mutableStateOf<Gateway>(repository)

    @Before fun openMore() {
        repository.enterDemo()
        rule.setContent { RitiTheme { MoreScreen(gateway.value, { settingsOpened = true }) } }
        // The library row's text is the sign that the screen has composed before each test starts.
        shows("Knowledge library")
    }

    @After fun tearDown() = repository.close()

    /**
     * Both helpers match case-insensitive substrings, so `gone` waits until no node contains the
     * text at all.
     */
    private fun shows(text: String) = waitFor(text, rule) { rule.onAllNodesWithText(text, substring = true, ignoreCase = true).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = waitFor("no $text", rule) { rule.onAllNodesWithText(text, substring = true, ignoreCase = true).fetchSemanticsNodes().isEmpty() }
    /**
     * Clicks the first node with exactly this text, scrolling it into view first.
     */
    private fun tap(text: String) = rule.onAllNodesWithText(text).onFirst().performScrollTo().performClick()
    /**
     * Clicks the last node with this label, which relies on the confirm dialog's button coming
     * after the page's button of the same name.
     */
    private fun confirm(label: String) = rule.onAllNodesWithText(label).onLast().performClick()
    /**
     * Reads `repository` directly, bypassing any gateway swapped into `gateway`.
     */
    private fun call(name: String, data: JSONObject = JSONObject()) = runBlocking { repository.call(name, data) }
    private fun open(route: String) = rule.onNodeWithTag("more-$route").performScrollTo().performClick()

    @Test fun settingsRowCallsOnSettings() {
        open("settings")
        rule.waitForIdle()
        assertTrue(settingsOpened)
    }

    @Test fun libraryNotesAreSearchedOpenedAndDeleted() {
        open("library")
        shows("Read the pot, then water")
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("VPD")
        // The search runs on the IME action, and the unrelated note must then vanish from the
        // results.
        rule.onAllNodes(hasSetTextAction()).onFirst().performImeAction()
        gone("Read the pot, then water")
        tap("Understanding VPD")
        shows("drying power of the air")
        tap("Delete")
        confirm("Delete")
        shows("No results")
        // The deleted note must also be gone from the repository's list.
        assertTrue(asRows(call("knowledge/list"), "notes").none { it.optString("id") == "k-climate" })
    }

    @Test fun librarySymptomIsVerifiedAndExported() {
        open("library")
        tap("Symptoms")
        shows("Nitrogen")
        tap("Nitrogen")
        shows("Verified by grower")
        tap("Mark as needing review")
        shows("Needs verification")
        // The repository must now hold the symptom as not verified.
        assertFalse(asObject(call("symptoms/get", JSONObject().put("id", "sy-demo"))).optBoolean("verified"))
        rule.onNodeWithContentDescription("Go back").performClick()
        rule.onNodeWithTag("symptom-export").performScrollTo().performClick()
        confirm("Export")
        shows("Export ready: symptom-library-demo.zip")
        // 201 characters is one over the 200-character limit the search rejects.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("x".repeat(201))
        rule.onNodeWithContentDescription("Search").performClick()
        shows("Use 200 characters or fewer.")
    }

    // Answers come 300 ms after the server's change event, as over a network, so a change's two
    // reloads (the event's and the answer's) overlap.
    @Test fun libraryChangeLeavesNoErrorAndShowsTheEmptySection() {
        // The delay runs after the repository has already answered, on the IO dispatcher.
        gateway.value = object : Gateway by repository {
            override suspend fun call(name: String, data: JSONObject): Any? = repository.call(name, data).also { withContext(Dispatchers.IO) { Thread.sleep(300) } }
        }
        open("library")
        tap("Symptoms")
        shows("Nitrogen")
        tap("Nitrogen")
        shows("Mark as needing review")
        tap("Mark as needing review")
        shows("Needs verification")
        tap("Delete")
        confirm("Delete")
        shows("No items")
        // No text containing "coroutine" may remain on screen after the overlapping reloads.
        assertTrue(rule.onAllNodesWithText("coroutine", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test fun searchShowsAMessageHitAndItsTime() {
        open("search")
        rule.onNodeWithTag("search-query").performTextInput("garden")
        rule.onNodeWithTag("search-submit").performClick()
        shows("How is the garden doing?")
        tap("How is the garden doing?")
        val ts = asRows(call("search", JSONObject().put("query", "garden")), "results").first { it.optString("id") == "msg-user" }.optLong("ts")
        // The hit's timestamp comes from the repository's own search, so the screen must show
        // exactly `prettyTime` of it.
        shows(prettyTime(ts))
    }

    @Test fun libraryMemoriesAreRecalledForAPlant() {
        open("library")
        tap("Memories")
        // Memories are empty until the recall choice is made for a plant.
        shows("No items")
        rule.onNodeWithTag("choice-Recall memories").performClick()
        tap("Aurora")
        shows("prefers smaller, regular waterings")
    }

    @Test fun searchFindsAnEntryAndOpensIt() {
        open("search")
        rule.onNodeWithTag("search-query").performTextInput("Watered")
        rule.onNodeWithTag("search-submit").performClick()
        shows("Results for “Watered”")
        tap("A fresh start this morning")
        shows("Watered Aurora with 400 ml")
    }

    @Test fun suggestedChangeIsAppliedThenReverted() {
        open("changes")
        shows("Record today's garden check")
        tap("Apply")
        confirm("Apply")
        shows("No suggested changes")
        tap("History")
        shows("Applied")
        tap("Revert")
        confirm("Revert")
        shows("Reverted")
        // The demo has a single changeset, and it must end as reverted.
        assertEquals("reverted", asRows(call("changes/list"), "changesets").single().optString("status"))
    }

    @Test fun scheduleIsCreatedRunPausedAndDeleted() {
        open("schedules")
        shows("Evening garden check")
        rule.onNodeWithTag("schedule-add").performClick()
        rule.onNodeWithTag("schedule-title").performTextInput("Water check")
        rule.onNodeWithTag("schedule-instruction").performTextInput("Look at the pot weights.")
        rule.onNodeWithTag("schedule-time").performTextReplacement("07:30")
        rule.onNodeWithTag("schedule-save").performClick()
        shows("Water check")
        // The new schedule must be stored with the time typed in, as `daily_time` "07:30".
        val created = schedules().single { it.optString("title") == "Water check" }
        assertEquals("07:30", created.optString("daily_time"))
        tap("Run now")
        confirm("Run now")
        shows("Scheduled review completed.")
        // The existing schedule is paused and deleted through its content-described controls, so
        // it must end as the only one removed.
        rule.onNodeWithContentDescription("Schedule Evening garden check").performScrollTo().performClick()
        confirm("Pause")
        shows("Paused · Daily at 19:00")
        rule.onNodeWithContentDescription("Delete schedule Evening garden check").performScrollTo().performClick()
        confirm("Delete")
        gone("Evening garden check")
        // `schedules` includes disabled ones, so only the new schedule may remain.
        assertEquals(listOf("Water check"), schedules().map { it.optString("title") })
    }

    @Test fun scheduleRunConversationOpens() {
        open("schedules")
        tap("Run now")
        confirm("Run now")
        tap("Open conversation")
        shows("Demo scheduled review completed")
        // Opening the run's conversation must show its assistant message.
        assertTrue(rule.onAllNodesWithText("ASSISTANT").fetchSemanticsNodes().isNotEmpty())
    }

    private fun schedules() = asRows(call("schedule/list", JSONObject().put("include_disabled", true)), "schedules")

    // Cancel run sends review/cancel through the same action path as Review now; the demo's run
    // ends after 1.2 s of real time, too soon to tap it reliably.
    @Test fun plantReviewSettingsAndRun() {
        open("review")
        shows("Automatic reviews paused")
        tap("Review settings")
        rule.onNodeWithContentDescription("Automatic reviews").performClick()
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("120")
        rule.onNodeWithTag("review-save").performClick()
        shows("Every 120 minutes")
        tap("Review now")
        shows("Review started.")
        shows("Latest observations")
        // A run that has happened leaves a positive `last_run_ts`.
        assertTrue(asObject(call("review/status")).optLong("last_run_ts") > 0)
    }

    @Test fun operatorJobIsApprovedAndConfirmedAndAProposalApplied() {
        open("operator")
        shows("Set up garden moisture sensor")
        tap("Set up garden moisture sensor")
        shows("Discover the sensor")
        tap("Approve")
        confirm("Approve")
        shows("Press the sensor's pairing button")
        tap("Done, continue")
        confirm("Confirm")
        gone("Done, continue")
        // The job must reach "done" in the repository after approval and the confirmation step.
        assertEquals("done", asObject(call("host/job", JSONObject().put("job_id", "job-demo"))).optJSONObject("job")?.optString("status"))
        rule.onNodeWithContentDescription("Go back").performClick()
        shows("Widen the bloom VPD band")
        rule.onAllNodesWithText("Apply").onFirst().performScrollTo().performClick()
        confirm("Start trial")
        // The trial is confirmed through the repository's candidate status before the screen's
        // "Trial" label is checked.
        waitFor("the trial", rule) { asObject(call("git/candidate", JSONObject().put("candidate_id", "assistant-vpd-band"))).optJSONObject("candidate")?.optString("status") == "trial" }
        shows("Trial")
    }
}
