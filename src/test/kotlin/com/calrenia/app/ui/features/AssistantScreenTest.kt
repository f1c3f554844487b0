/*
 * Drives the Assistant screen under Robolectric against the demo repository, with one test per
 * behaviour. The screen talks to `gateway`, which delegates to `repository`. Its stream can be
 * held and then made to fail, and its `chat/messages` answers can be marked as a failed reply.
 * Pickers launched by the screen are answered at once by `results` from whatever `picked` returns,
 * and drafts go through a registry that a test can save and rebuild. `openTheAssistant` composes
 * the screen through a `StateRestorationTester` after pointing `VoiceServices` at the `voice`
 * server and entering the demo. Tests act through test tags and texts, then check the result on
 * screen or by calling `repository` directly.
 */
package com.calrenia.app.ui.features

import android.app.Application
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import com.calrenia.app.data.ApiException
import com.calrenia.app.data.Gateway
import com.calrenia.app.stubs.ElevenLabsStandIn
import com.calrenia.app.testRepository
import com.calrenia.app.ui.RitiTheme
import com.calrenia.app.ui.str
import com.calrenia.app.voice.ElevenLabsClient
import com.calrenia.app.voice.MediaRecorderVoiceRecorder
import com.calrenia.app.voice.VoiceRecorder
import com.calrenia.app.voice.VoiceServices
import com.calrenia.app.waitFor
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The Assistant tab on the demo home, one test a job; voice against the ElevenLabs stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AssistantScreenTest {
    /**
     * The content is set through `restoration`, which wraps this rule, so that
     * `emulateSavedInstanceStateRestore` can recompose it later.
     */
    @get:Rule val rule = createComposeRule()
    /**
     * The gateway's overrides fall through to this repository, and the tests' own `call` helper
     * reads it directly to check what the screen changed.
     */
    private val repository = testRepository("assistant-test")
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Its `url` is the base URL for the voice client in setup, and its `clips` and `spoken` hold
     * what it received, for the recording and read-aloud tests.
     */
    private val voice = ElevenLabsStandIn()
    // Answers the screen's pickers the way the system would: [picked] is what the user chose.
    private var picked: (Any?) -> Any? = { null }
    /**
     * Launches resolve synchronously inside `onLaunch`, with no activity, by dispatching
     * `picked(input)` under the launch's request code. For a camera launch the input is the output
     * `Uri`, so `picked` writes a JPEG there and returns `true`.
     */
    private val results = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            dispatchResult(requestCode, picked(input))
        }
    }
    /**
     * The content lambda reads this field each time it composes, so the restored composition in
     * `aQueuedSendAndADraftSurviveRecreationAsNotSentNotice` picks up the providers rebuilt from
     * `save()`.
     */
    private var drafts = AssistantDraftProviders()
    // The demo as a server whose last reply failed, while [failedReply] is set.
    private var failedReply = false
    // While set, a send waits for it and then fails, as on a lost connection.
    private var heldSend: CompletableDeferred<Unit>? = null
    private val gateway = object : Gateway by repository {
        // When `heldSend` is set, the repository is never reached: the send suspends until the
        // deferred completes and then throws `ApiException("disconnected", …)`. Otherwise the send
        // streams normally.
        override suspend fun stream(data: JSONObject, onEvent: (JSONObject) -> Unit): Int =
            heldSend?.let { it.await(); throw ApiException("disconnected", "The send was lost.") } ?: repository.stream(data, onEvent)
        // The repository's answer is edited in place, and only its last message row is changed.
        // This assumes a `JSONObject` with a non-empty `messages` array: with 3 rows, index 2 gets
        // `turn_status` "failed" and empty content.
        override suspend fun call(name: String, data: JSONObject): Any? = repository.call(name, data).also { answer ->
            if (failedReply && name == "chat/messages") (answer as JSONObject).getJSONArray("messages").let { rows ->
                rows.getJSONObject(rows.length() - 1).put("turn_status", "failed").put("content", "")
            }
        }
    }
    private val restoration = StateRestorationTester(rule)

    /**
     * Order matters. The FileProvider cache is cleared before any URI is made, voice services are
     * set before composing, and the demo is entered before the first load. The wait for
     * `assistant-empty` makes every test start from an empty new conversation.
     */
    @Before fun openTheAssistant() {
        // FileProvider keeps its roots for the process, and each Robolectric test has its own data dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        VoiceServices.transcriber = ElevenLabsClient("YOUR_ELEVENLABS_API_KEY", baseUrl = voice.url)
        // The cast holds because the line above assigned an `ElevenLabsClient`, so transcription
        // and speech share one client against `voice.url`.
        VoiceServices.speaker = VoiceServices.transcriber as ElevenLabsClient
        repository.enterDemo()
        restoration.setContent {
            // Each composition has its own view model store, so a restored one starts as after the
            // process was recreated.
            run {
                val store = remember { object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() } }
                // Routes every picker the screen launches to `results`, so `picked` decides what
                // each one returns.
                val owner = remember { object : ActivityResultRegistryOwner { override val activityResultRegistry = results } }
                CompositionLocalProvider(
                    LocalViewModelStoreOwner provides store,
                    LocalActivityResultRegistryOwner provides owner,
                    LocalAssistantDraftRegistry provides drafts,
                ) { RitiTheme { AssistantScreen(gateway) } }
            }
        }
        waitUntil { has(hasTestTag("assistant-empty")) }
    }

    /**
     * `VoiceServices` is a shared object that setup and some tests assign, so it is reset before
     * the server it points at is closed.
     */
    @After fun tearDown() {
        VoiceServices.resetForTests()
        voice.close()
        repository.close()
    }

    /**
     * If `waitFor` throws `IllegalStateException`, the semantics tree of every root, including
     * dialogs and popups, is printed before the exception is rethrown, so a failed wait shows what
     * was on screen.
     */
    private fun waitUntil(check: () -> Boolean) = try { waitFor("the screen", rule, check) } catch (e: IllegalStateException) {
        println(rule.onAllNodes(androidx.compose.ui.test.isRoot()).let { roots -> (0 until roots.fetchSemanticsNodes().size).joinToString("\n") { roots[it].printToString() } })
        throw e
    }

    /**
     * Uses the unmerged tree, so texts inside merged nodes such as message bubbles can be matched
     * on their own. It is true when at least one node matches.
     */
    private fun has(matcher: SemanticsMatcher) =
        rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Goes straight to `repository`, bypassing the `gateway` overrides, so `failedReply` and
     * `heldSend` never affect these checks.
     */
    private fun call(name: String, data: JSONObject = JSONObject()) = runBlocking { repository.call(name, data) }

    /**
     * Requires an `assistant-assistant-message` ancestor, so the user's own message and the input
     * field never count as a reply.
     */
    private fun reply(text: String) = hasText(text, substring = true) and hasAnyAncestor(hasTestTag("assistant-assistant-message"))

    /**
     * The wait on the demo reply's text ensures the conversation's messages have loaded before the
     * caller goes on.
     */
    private fun openDemoConversation() {
        rule.onNodeWithTag("assistant-history").performClick()
        waitUntil { has(hasTestTag("assistant-conversation-c-demo")) }
        rule.onNodeWithTag("assistant-conversation-c-demo").performClick()
        waitUntil { has(reply("The garden looks settled")) }
    }

    /**
     * Does not wait; callers wait for the streaming or reply state they need.
     */
    private fun send(text: String) {
        rule.onNodeWithTag("assistant-input").performTextInput(text)
        rule.onNodeWithTag("assistant-send").performClick()
    }

    private fun confirm(action: String) {
        // Limited to dialog descendants, so a button behind the dialog with the same label, such
        // as "Apply", is never the one clicked.
        val button = hasText(action) and hasAnyAncestor(isDialog())
        waitUntil { has(button) }
        rule.onNode(button).performClick()
    }

    /** Scrolls the chat until [matcher] is composed. */
    private fun scrollTo(matcher: SemanticsMatcher) = waitUntil {
        // The target may not be composed yet, or the list may still be loading, so a failed scroll
        // becomes `false` and is retried until `waitUntil` gives up.
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(matcher) }.isSuccess
    }

    @Test fun aConversationIsOpenedAndANewOneStarted() {
        openDemoConversation()
        rule.onNodeWithTag("assistant-new").performClick()
        waitUntil { has(hasTestTag("assistant-empty")) }
    }

    @Test fun aNewConversationStreamsTheReply() {
        send("How is the garden?")
        // `assistant-turn` is present while a reply streams, and `assistant-send` is checked
        // afterwards to confirm the composer returned to its idle state.
        waitUntil { has(hasTestTag("assistant-turn")) }
        waitUntil { has(reply("Your demo garden is doing well")) }
        assertTrue(has(hasTestTag("assistant-send")))
    }

    @Test fun aFailedReplyIsTriedAgain() {
        // Set before the conversation opens, so its message load marks the last reply as failed
        // and "Try again" is shown.
        failedReply = true
        rule.onNodeWithTag("assistant-history").performClick()
        waitUntil { has(hasTestTag("assistant-conversation-c-demo")) }
        rule.onNodeWithTag("assistant-conversation-c-demo").performClick()
        scrollTo(hasText("Try again"))
        // Cleared before retrying, so the reload after the retry sees the repository's answer
        // unchanged.
        failedReply = false
        rule.onNodeWithText("Try again").performClick()
        waitUntil { has(reply("Your demo garden is doing well")) }
    }

    @Test fun photosComeFromTheCameraAndTheGallery() {
        // Both pickers read real JPEG files: blank 64×48 RGB images written with ImageIO under the
        // cache's `updates` directory and shared through the app's FileProvider authority.
        val dir = File(app.cacheDir, "updates").apply { mkdirs() }
        fun photo(name: String) = File(dir, name).also { file ->
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", file)
        }
        val gallery = listOf(photo("leaf.jpg"), photo("stem.jpg")).map { FileProvider.getUriForFile(app, "com.calrenia.app.fileprovider", it) }
        // A `Uri` input means the camera, which gets one photo written into it and `true`. Any
        // other input means the gallery, which returns two URIs. The attachment count therefore
        // goes 1 and then 1 + 2 = 3.
        picked = { input ->
            if (input is Uri) {
                app.contentResolver.openOutputStream(input)!!.use { it.write(photo("shot.jpg").readBytes()) }
                true
            } else gallery
        }
        rule.onNodeWithTag("assistant-attach").performClick()
        rule.onNodeWithText("Camera").performClick()
        waitUntil { rule.onAllNodes(hasTestTag("assistant-attachment")).fetchSemanticsNodes().size == 1 }
        rule.onNodeWithTag("assistant-attach").performClick()
        rule.onNodeWithText("Photos").performClick()
        waitUntil { rule.onAllNodes(hasTestTag("assistant-attachment")).fetchSemanticsNodes().size == 3 }
    }

    @Test fun aReplyGoesOnWhileAnotherConversationIsOpen() {
        send("How is the garden?")
        // The stop button shows the reply is still streaming when the new conversation is opened.
        waitUntil { has(hasTestTag("assistant-stop")) }
        rule.onNodeWithTag("assistant-new").performClick()
        rule.waitForIdle()
        // The new conversation is not held up by the reply still streaming in the other one.
        assertTrue(has(hasTestTag("assistant-empty")) && has(hasTestTag("assistant-input")))
        rule.onNodeWithTag("assistant-history").performClick()
        // The conversation is listed under its first message's text, which
        // `theNewestConversationIsListedFirstAndARefusedSendStartsNone` also checks.
        rule.onNodeWithText("How is the garden?").performClick()
        waitUntil { has(reply("Your demo garden is doing well")) && !has(hasTestTag("assistant-turn")) }
    }

    @Test fun aSendThatFailsAfterAnotherConversationOpensLeavesThatConversationAsItIs() {
        // With `heldSend` set, the send stalls inside `stream` until `held` is completed after the
        // demo conversation is open. It then fails, and the demo conversation must keep its reply
        // and show no error.
        val held = CompletableDeferred<Unit>().also { heldSend = it }
        send("How is the garden?")
        openDemoConversation()
        held.complete(Unit)
        rule.waitForIdle()
        assertTrue(has(reply("The garden looks settled")) && !has(hasText("The send was lost.", substring = true)))
    }

    @Test fun theNewestConversationIsListedFirstAndARefusedSendStartsNone() {
        fun titles() = (call("chat/conversations") as JSONArray).let { rows -> (0 until rows.length()).map { rows.getJSONObject(it).str("title") } }
        send("How is the garden?")
        waitUntil { has(reply("Your demo garden is doing well")) }
        assertEquals(listOf("How is the garden?", "A morning in the garden"), titles())
        val refused = JSONObject().put("text", "Look at this").put("attachment_ids", JSONArray(listOf("no-such-photo")))
        // Called on `repository` directly with an attachment id that does not exist, so the call
        // fails. The count staying at 2 shows the refused send created no conversation.
        assertTrue(runCatching { runBlocking { repository.stream(refused) {} } }.isFailure)
        assertEquals(2, titles().size)
    }

    @Test fun stopEndsTheReply() {
        send("How is the garden?")
        // The stop button can be present but disabled, so the wait also requires the node to lack
        // the `Disabled` semantics property before clicking.
        waitUntil { has(hasTestTag("assistant-stop")) && rule.onNodeWithTag("assistant-stop").fetchSemanticsNode().config.contains(androidx.compose.ui.semantics.SemanticsProperties.Disabled).not() }
        rule.onNodeWithTag("assistant-stop").performClick()
        waitUntil { has(reply("Reply cancelled.")) }
        assertTrue(!has(reply("Your demo garden is doing well")))
    }

    @Test fun aQueuedMessageIsEditedThenSentAfterTheReply() {
        send("How is the garden?")
        waitUntil { has(hasTestTag("assistant-stop")) }
        // Typing while a reply streams brings up `assistant-queue` in place of sending.
        rule.onNodeWithTag("assistant-input").performTextInput("And the roots?")
        waitUntil { has(hasTestTag("assistant-queue")) }
        rule.onNodeWithTag("assistant-queue").performClick()
        waitUntil { has(hasTestTag("assistant-queued")) }
        // Editing moves the queued text back into the input, and queueing again re-adds it.
        rule.onNodeWithTag("assistant-queued-edit").performClick()
        waitUntil { has(hasText("And the roots?") and hasTestTag("assistant-input")) }
        rule.onNodeWithTag("assistant-queue").performClick()
        waitUntil { has(hasText("And the roots?") and hasAnyAncestor(hasTestTag("assistant-user-message"))) }
        // The demo answers the queued message with the same reply text, so two matching replies,
        // counted in the unmerged tree, mean the queued send went out after the first reply.
        waitUntil { !has(hasTestTag("assistant-queued")) && rule.onAllNodes(reply("Your demo garden is doing well"), true).fetchSemanticsNodes().size == 2 }
    }

    @Test fun archiveMovesTheConversationToTheArchiveAndBack() {
        openDemoConversation()
        rule.onNodeWithTag("assistant-overflow").performClick()
        rule.onNodeWithText("Archive conversation").performClick()
        confirm("Archive")
        // "Archive" inside the history list is the entry that shows archived conversations, and
        // `c-demo` must have left the main list.
        waitUntil { has(hasText("Archive") and hasAnyAncestor(hasTestTag("assistant-history-list"))) && !has(hasTestTag("assistant-conversation-c-demo")) }
        rule.onNodeWithText("Archive").performClick()
        waitUntil { has(hasText("Archived · read only", substring = true, ignoreCase = true)) }
        rule.onNodeWithTag("assistant-conversation-c-demo").performClick()
        waitUntil { has(hasText("Archived conversation · read only")) }
        rule.onNodeWithTag("assistant-overflow").performClick()
        rule.onNodeWithText("Unarchive conversation").performClick()
        confirm("Restore")
        // Checks the repository's conversation list rather than the screen, waiting until `c-demo`
        // appears there again.
        waitUntil { (call("chat/conversations") as JSONArray).let { list -> (0 until list.length()).any { list.getJSONObject(it).str("id") == "c-demo" } } }
        waitUntil { has(hasTestTag("assistant-input")) }
    }

    @Test fun aQueuedSendAndADraftSurviveRecreationAsNotSentNotice() {
        send("How is the garden?")
        waitUntil { has(hasTestTag("assistant-stop")) }
        rule.onNodeWithTag("assistant-input").performTextInput("And the roots?")
        rule.onNodeWithTag("assistant-queue").performClick()
        waitUntil { has(hasTestTag("assistant-queued")) }
        rule.onNodeWithTag("assistant-input").performTextInput("Half a thought")
        // The saved draft state is rebuilt into fresh providers before the restore, so the
        // recomposed screen sees only what `save()` kept.
        drafts = AssistantDraftProviders(drafts.save())
        restoration.emulateSavedInstanceStateRestore()
        waitUntil { has(hasTestTag("assistant-not-sent")) }
        // After the restore, the unsent queued text is joined to the draft with a blank line:
        // "Half a thought" + "\n\n" + "And the roots?".
        waitUntil { has(hasText("Half a thought\n\nAnd the roots?") and hasTestTag("assistant-input")) }
        rule.onNodeWithText(RESTORED_QUEUE_NOTE).assertExists()
        rule.onNodeWithTag("assistant-not-sent-dismiss").performClick()
        waitUntil { !has(hasTestTag("assistant-not-sent")) }
    }

    @Test fun entityAccessAllowedAlways() {
        openDemoConversation()
        scrollTo(hasText("Allow always"))
        rule.onNodeWithText("Allow always").performClick()
        waitUntil { !has(hasText("Entity access request")) }
        // The grant is checked in the repository: the first allowed entity must be the demo's soil
        // moisture sensor.
        val granted = call("entity_access/get") as JSONObject
        assertEquals("sensor.garden_soil_moisture", granted.getJSONArray("entities").getString(0))
    }

    /**
     * Each send is waited on until its turn ends, so the change card's buttons are present. The
     * two changesets must end as one reverted and one discarded.
     */
    @Test fun aDiaryChangeIsAppliedRevertedOrDiscarded() {
        send("Please log that the leaves look healthy")
        waitUntil { !has(hasTestTag("assistant-turn")) }
        scrollTo(hasText("Apply"))
        rule.onNodeWithText("Apply").performClick()
        confirm("Apply")
        waitUntil { has(hasText("Revert")) }
        rule.onNodeWithText("Revert").performClick()
        confirm("Revert")
        waitUntil { has(hasText("Reverted", ignoreCase = true)) }
        send("Also note the new growth")
        waitUntil { !has(hasTestTag("assistant-turn")) }
        scrollTo(hasText("Discard"))
        rule.onNodeWithText("Discard").performClick()
        confirm("Discard")
        waitUntil { has(hasText("Discarded", ignoreCase = true)) }
        val statuses = (call("changes/list") as JSONObject).getJSONArray("changesets").let { a -> (0 until a.length()).map { a.getJSONObject(it).str("status") } }
        assertTrue(statuses.containsAll(listOf("reverted", "discarded")))
    }

    @Test fun aProposalInTheChatStartsATrialAndReverts() {
        send("Please propose dimming the night light")
        waitUntil { has(hasTestTag("assistant-proposal-apply")) && !has(hasTestTag("assistant-turn")) }
        rule.onNodeWithTag("assistant-proposal-apply").performClick()
        // The proposal's apply button opens a dialog whose confirming action is labelled "Start
        // trial".
        confirm("Start trial")
        waitUntil { has(hasTestTag("assistant-proposal-revert")) }
        rule.onNodeWithTag("assistant-proposal-revert").performClick()
        confirm("Revert")
        waitUntil { !has(hasTestTag("assistant-proposal-revert")) }
    }

    @Test fun aFileIsAttachedRemovedAttachedAgainSentAndSaved() {
        val dir = File(app.cacheDir, "updates").apply { mkdirs() }
        val notes = File(dir, "feeding-notes.txt").apply { writeText("EC 1.4, pH 6.1") }
        val saved = File(dir, "saved-copy.txt")
        // A `String` input is the save picker's suggested name, answered with the URI of `saved`.
        // Any other input is the open picker, answered with the URI of `notes`.
        picked = { input -> if (input is String) FileProvider.getUriForFile(app, "com.calrenia.app.fileprovider", saved) else FileProvider.getUriForFile(app, "com.calrenia.app.fileprovider", notes) }
        rule.onNodeWithTag("assistant-attach").performClick()
        rule.onNodeWithText("File").performClick()
        waitUntil { has(hasTestTag("assistant-attachment")) }
        rule.onNodeWithTag("assistant-attachment").let { }
        rule.onNode(androidx.compose.ui.test.hasContentDescription("Remove feeding-notes.txt")).performClick()
        waitUntil { !has(hasTestTag("assistant-attachment")) }
        rule.onNodeWithTag("assistant-attach").performClick()
        rule.onNodeWithText("File").performClick()
        waitUntil { has(hasTestTag("assistant-attachment")) }
        rule.onNodeWithTag("assistant-send").performClick()
        waitUntil { !has(hasTestTag("assistant-turn")) }
        scrollTo(hasText("Download attachment"))
        rule.onNodeWithText("Download attachment").performClick()
        // Downloading the sent attachment must write the original bytes into `saved`.
        waitUntil { saved.exists() && saved.readText() == "EC 1.4, pH 6.1" }
    }

    @Test fun aRecordingIsTranscribedIntoTheDraft() {
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // Robolectric's MediaRecorder writes no audio; the test's microphone hears text, which is
        // the stand-in's speech.
        VoiceServices.recorderFactory = { context ->
            val real = MediaRecorderVoiceRecorder(context)
            object : VoiceRecorder by real {
                override fun start(output: File) { real.start(output); output.writeText("water the basil tomorrow") }
            }
        }
        rule.onNodeWithTag("assistant-mic").performClick()
        waitUntil { has(hasTestTag("assistant-mic-elapsed")) }
        // Advances the main looper by one second so the recording has elapsed time before it is
        // stopped by the second tap.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        rule.onNodeWithTag("assistant-mic").performClick()
        waitUntil { has(hasText("water the basil tomorrow") and hasTestTag("assistant-input")) }
        // The server must have received exactly one clip, equal to the written text.
        assertEquals("water the basil tomorrow", voice.clips.single().decodeToString())
    }

    @Test fun aReplyIsReadAloud() {
        // Every media source reports a 2,000 ms duration and no preparation delay, so playback
        // starts at once and then ends, bringing back "Read aloud".
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, 0) }
        openDemoConversation()
        scrollTo(hasTestTag("assistant-read-aloud"))
        rule.onNodeWithTag("assistant-read-aloud").performClick()
        waitUntil { has(hasText("Pause")) }
        assertTrue(voice.spoken.single().startsWith("The garden looks settled."))
        waitUntil { has(hasText("Read aloud")) }
    }

    @Test fun theEffortChipSetsTheReasoningEffort() {
        rule.onNodeWithTag("assistant-effort").performClick()
        waitUntil { has(hasTestTag("assistant-effort-option-high")) }
        rule.onNodeWithTag("assistant-effort-option-high").performClick()
        // The chosen effort is verified in the repository's AI config, not on screen.
        waitUntil { (call("config/get_ai") as JSONObject).str("reasoning_effort") == "high" }
    }
}
