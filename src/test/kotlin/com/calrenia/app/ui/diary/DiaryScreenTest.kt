/*
 * Composes DiaryScreen in RitiTheme with a testRepository and a GardenStore on a MainScope. Each
 * test drives the screen by test tags and texts and polls with waitFor. It then often confirms the
 * result by calling the gateway directly. Pickers are answered by an ActivityResultRegistry that
 * hands back queued results in order, so a test queues an answer before clicking the button that
 * launches a picker.
 */
package com.calrenia.app.ui.diary

import android.content.Context
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.calrenia.app.data.DemoGateway
import com.calrenia.app.data.DemoResources
import com.calrenia.app.data.GardenStore
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.Phase
import com.calrenia.app.stubs.HaStandIn
import com.calrenia.app.testRepository
import com.calrenia.app.ui.DiaryScreen
import com.calrenia.app.ui.RitiTheme
import com.calrenia.app.waitFor
import java.awt.image.BufferedImage
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Diary tab on the demo garden (and one upload on the stand-in server), reached directly with a RitiRepository. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DiaryScreenTest {
    @get:Rule val rule = createComposeRule()
    private val repository = testRepository("diary-test")
    /**
     * Scope of the GardenStore; tearDown cancels it before closing the repository.
     */
    private val scope = MainScope()
    /**
     * Set only by the test that signs in to a server, hence the safe call in tearDown.
     */
    private var ha: HaStandIn? = null
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** What the next document or photo picker answers. */
    private val results = ArrayDeque<Any?>()
    /**
     * Provided through LocalActivityResultRegistryOwner, so every launcher the screen registers
     * lands in onLaunch.
     */
    private val registryOwner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // Answers at once with the oldest queued result. With nothing queued, removeFirst
                // throws NoSuchElementException.
                dispatchResult(requestCode, results.removeFirst())
            }
        }
    }

    @After fun tearDown() {
        scope.cancel()
        repository.close()
        ha?.close()
    }

    /**
     * Signs in first, by entering the demo unless told otherwise, then composes the screen. It
     * waits for the e-water entry so every test starts from a loaded feed.
     */
    private fun open(signIn: () -> Unit = { repository.enterDemo() }) {
        signIn()
        val store = GardenStore(repository, scope)
        rule.setContent {
            RitiTheme { CompositionLocalProvider(LocalActivityResultRegistryOwner provides registryOwner) { DiaryScreen(repository, store) } }
        }
        waitUntil { has(hasTestTag("entry-e-water")) }
    }

    private fun waitUntil(check: () -> Boolean) = waitFor("the screen", rule, check)
    /**
     * Searches the unmerged tree so tags on children of merged nodes are found; one or more
     * matches counts.
     */
    private fun has(matcher: SemanticsMatcher) = rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun click(tag: String) = rule.onNodeWithTag(tag, useUnmergedTree = true).performClick()
    /**
     * Reads an event through the repository, not the screen, to check what the action changed.
     */
    private fun event(id: String) = runBlocking { repository.call("event/get", JSONObject().put("id", id)) as JSONObject }
    /**
     * Writes a 40 by 30 RGB PNG to the same leaf.png in the cache directory on every call.
     */
    private fun pngFile(): File = File(context.cacheDir, "leaf.png").also {
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it)
    }

    @Test fun feedFiltersByTypeAndPlant() {
        open()
        // Training keeps e-mint but hides e-water. After going back to all, choosing s-basil keeps
        // e-growth and its bloom entry but hides e-mint.
        click("diary-type-training")
        waitUntil { !has(hasTestTag("entry-e-water")) && has(hasTestTag("entry-e-mint")) }
        click("diary-type-all")
        click("diary-plant-s-basil")
        waitUntil { has(hasTestTag("entry-e-growth")) && !has(hasTestTag("entry-e-mint")) }
        assertTrue(has(hasTestTag("entry-phase-sol-bloom")))
    }

    @Test fun feedLoadsTheNextPageAtTheEnd() {
        // Enters the demo before open so the 60 notes exist first; open then gets an empty block
        // and does not enter the demo again.
        repository.enterDemo()
        runBlocking {
            // Each note is one second later than the one before, so Note 0 is the oldest.
            repeat(60) { repository.call("event/create", JSONObject().put("title", "Note $it").put("ts", 1_700_000_000L + it)) }
        }
        open { }
        // 67 entries: the first page holds 50, the oldest note comes with the second.
        waitUntil { runCatching { rule.onNodeWithTag("diary-list").performScrollToNode(hasText("Note 0")) }.isSuccess }
        assertEquals(1, rule.onAllNodes(hasText("Note 0"), true).fetchSemanticsNodes().size)
    }

    @Test fun calendarShowsTheMonthAndItsTimelinesAndAnEventOpensItsEntry() {
        open()
        click("diary-mode-calendar")
        // The day comes from ts in the system zone, matching the calendar-day tag used below.
        val day = Instant.ofEpochSecond(event("e-water").getLong("ts")).atZone(ZoneId.systemDefault()).toLocalDate()
        // In the first hour of a month, e-water lies in the month before the one the calendar opens on.
        if (YearMonth.from(day) != YearMonth.now()) rule.onNodeWithContentDescription("Previous month").performClick()
        waitUntil { has(hasTestTag("calendar-timeline-s-basil")) }
        click("calendar-day-$day")
        waitUntil { has(hasTestTag("calendar-event-e-water")) }
        // The day's events sit in the list, so it is scrolled to the event before the click.
        rule.onNodeWithTag("diary-list").performScrollToNode(hasTestTag("calendar-event-e-water"))
        click("calendar-event-e-water")
        waitUntil { has(hasTestTag("entry-detail") ) && has(hasText("A fresh start this morning")) }
    }

    @Test fun tappingAnEmptyDayWritesAnEntryOnThatDay() {
        open()
        click("diary-mode-calendar")
        // Collects every day that holds an event, then picks the first free day counting from the
        // 1st of the current month.
        val ids = (runBlocking { repository.call("event/list", JSONObject().put("limit", 500)) } as JSONArray)
        val busy = (0 until ids.length()).map { Instant.ofEpochSecond(ids.getJSONObject(it).getLong("ts")).atZone(ZoneId.systemDefault()).toLocalDate() }
        val day = generateSequence(LocalDate.now().withDayOfMonth(1)) { it.plusDays(1) }.first { it !in busy }
        waitUntil { has(hasTestTag("calendar-day-$day")) }
        click("calendar-day-$day")
        rule.onNodeWithTag("entry-title").performTextInput("Checked the soil")
        click("entry-save")
        waitUntil { has(hasTestTag("entry-detail")) && has(hasText("Checked the soil")) }
        // Reads the saved entry back to check it is dated on the tapped day, not on the current
        // day.
        val all = runBlocking { repository.call("event/list", JSONObject().put("limit", 500)) } as JSONArray
        val entry = (0 until all.length()).map(all::getJSONObject).first { it.optString("title") == "Checked the soil" }
        assertEquals("Checked the soil", entry.getString("title"))
        assertEquals(day, Instant.ofEpochSecond(entry.getLong("ts")).atZone(ZoneId.systemDefault()).toLocalDate())
    }

    @Test fun aPhotoOpensItsEntry() {
        open()
        // Tapping a photo in the photos mode must open the entry it belongs to, checked by that
        // entry's text.
        click("diary-mode-photos")
        waitUntil { has(hasTestTag("photo-photo-aurora")) }
        click("photo-photo-aurora")
        waitUntil { has(hasTestTag("entry-detail")) && has(hasText("A fresh start this morning")) }
    }

    @Test fun aDeletedEntryIsRestored() {
        open()
        click("diary-mode-deleted")
        waitUntil { has(hasTestTag("restore-e-deleted")) }
        click("restore-e-deleted")
        waitUntil { !has(hasTestTag("restore-e-deleted")) }
        // optLong gives 0 when deleted_ts is absent, so restoring may either clear the field or
        // set it to 0. The feed then scrolls until the entry shows again.
        assertEquals(0L, event("e-deleted").optLong("deleted_ts"))
        click("diary-mode-entries")
        waitUntil { runCatching { rule.onNodeWithTag("diary-list").performScrollToNode(hasTestTag("entry-e-deleted")) }.isSuccess }
    }

    @Test fun anEntryIsDeletedFromItsDetail() {
        open()
        click("entry-e-growth")
        waitUntil { has(hasText("New growth on Sol")) }
        click("entry-delete")
        // entry-delete only asks for confirmation, and the dialog's Delete button performs the
        // delete. The event keeps a positive deleted_ts rather than vanishing.
        rule.onNodeWithText("Delete").performClick()
        waitUntil { has(hasTestTag("diary-list")) && !has(hasTestTag("entry-e-growth")) }
        assertTrue(event("e-growth").optLong("deleted_ts") > 0)
    }

    @Test fun anEditReplacesTheOpenEntryWithTheServersNewVersion() {
        open()
        click("entry-e-growth")
        waitUntil { has(hasText("New growth on Sol")) }
        click("entry-edit")
        waitUntil { has(hasTestTag("entry-editor")) }
        rule.onNodeWithTag("entry-title").performTextReplacement("Two new leaves on Sol")
        click("entry-save")
        waitUntil { has(hasTestTag("entry-detail")) && has(hasText("Two new leaves on Sol")) }
        // An edit does not overwrite: the old event becomes superseded, and the first s-basil
        // observation listed names e-growth in supersedes.
        assertEquals("superseded", event("e-growth").getString("status"))
        val latest = (runBlocking { repository.call("event/list", JSONObject().put("subject_id", "s-basil").put("type", "observation")) } as JSONArray).getJSONObject(0)
        assertEquals("e-growth", latest.getString("supersedes"))
    }

    /**
     * gateway is whatever stores the diary, the repository or the server's DemoGateway, so the
     * upload is checked where it lands. The queued URI list answers the photo picker, and saving
     * waits until Ready shows.
     */
    private fun createWithPhoto(gateway: Gateway) {
        click("diary-new")
        rule.onNodeWithTag("entry-title").performTextInput("Leaf check")
        results.add(listOf(Uri.fromFile(pngFile())))
        click("entry-add-photos")
        waitUntil { has(hasText("Ready")) }
        click("entry-save")
        waitUntil { has(hasTestTag("entry-detail")) && has(hasText("Leaf check")) }
        val entry = (runBlocking { gateway.call("event/list", JSONObject().put("limit", 1)) } as JSONArray).getJSONObject(0)
        val photo = entry.getJSONArray("attachments").getJSONObject(0)
        assertEquals("Leaf check", entry.getString("title"))
        // The picked leaf.png is stored under the name leaf.jpg.
        assertEquals("leaf.jpg", photo.getString("name"))
        assertTrue(gateway.mediaBytes(photo.getString("id"))!!.isNotEmpty())
    }

    @Test fun aNewEntryUploadsItsPhoto() {
        open()
        createWithPhoto(repository)
    }

    @Test fun aNewEntryUploadsItsPhotoToTheServer() {
        // A separate DemoGateway backs the server's diary, so createWithPhoto can read the upload
        // there.
        val diary = DemoGateway(Dispatchers.Default, DemoResources.classpath())
        ha = HaStandIn(DemoResources.classpath().entitiesJson(), diary).start()
        open {
            // Replaces the default demo entry and waits for CONNECTED before the screen is
            // composed.
            runBlocking { repository.signIn(ha!!.url, "grower", "grow-secret") }
            waitUntil { repository.session.value.phase == Phase.CONNECTED }
        }
        createWithPhoto(diary)
    }

    @Test fun anAttachmentIsSavedToTheChosenDocument() {
        open()
        val bytes = pngFile().readBytes()
        // Uploads to e-growth before opening it; the returned id forms the save button's tag.
        val photo = runBlocking { repository.upload(bytes, "leaf.png", "image/png", "e-growth") }
        click("entry-e-growth")
        val target = Uri.parse("content://documents/saved.png")
        val written = java.io.ByteArrayOutputStream()
        // Robolectric's content resolver shadow sends writes for target into written. target is
        // then queued as the document picker's answer.
        shadowOf(context.contentResolver).registerOutputStream(target, written)
        results.add(target)
        waitUntil { has(hasTestTag("entry-save-${photo.getString("id")}")) }
        rule.onNodeWithTag("entry-detail").performScrollToNode(hasTestTag("entry-save-${photo.getString("id")}"))
        click("entry-save-${photo.getString("id")}")
        waitUntil { has(hasText("Saved to your chosen location.")) }
        // The chosen document must hold exactly the uploaded bytes.
        assertArrayEquals(bytes, written.toByteArray())
    }
}
