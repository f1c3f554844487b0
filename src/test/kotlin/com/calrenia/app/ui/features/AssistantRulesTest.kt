/*
 * Calls each chat helper with plain values and no UI. The send tests vary one input at a time from
 * a valid default, and the effort tests build a config with a single model that offers low and
 * high.
 */
package com.calrenia.app.ui.features

import com.calrenia.app.ui.jsonOf
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the chat rests on: send limits, the composed text, queue expiry, effort payloads. */
@RunWith(RobolectricTestRunner::class)
class AssistantRulesTest {
    /**
     * Fixes the text limit at 10 and the last flag at false.
     */
    private fun send(text: String = "hi", files: Int = 0, uploading: Boolean = false, working: Boolean = false, id: String = "c1", mutating: Boolean = false) =
        assistantSendPresentation(text, files, 10, uploading, working, id, mutating, false)

    @Test fun sendIsRefusedPastTheLimitsAndBecomesStopWhileWorking() {
        // Ten characters pass and eleven give Inactive; 20 files pass with empty text but 21 do
        // not. Blank text with no files, or an upload in progress, disables send.
        assertTrue(send("x".repeat(10)).enabled)
        assertEquals(AssistantSendMode.Inactive, send("x".repeat(11)).mode)
        assertTrue(send("", files = 20).enabled)
        assertFalse(send(files = 21).enabled)
        assertFalse(send("   ").enabled)
        assertFalse(send(uploading = true).enabled)
        // While working, the button becomes an enabled Stop, unless the id is empty or mutating is
        // set.
        assertEquals(AssistantSendPresentation(AssistantSendMode.Stop, true), send(working = true))
        assertFalse(send(working = true, id = "").enabled)
        assertFalse(send(working = true, mutating = true).enabled)
    }

    @Test fun attachmentOnlySendsGetADefaultPrompt() {
        val photo = jsonOf("kind" to "photo")
        val file = jsonOf("kind" to "file")
        // One photo with blank text gets the photo prompt, mixed attachments get the file prompt,
        // and typed text is kept unchanged.
        assertEquals("Please review the attached photo.", composedText(" ", listOf(photo)))
        assertEquals("Please look at the attached file(s).", composedText("", listOf(photo, file)))
        assertEquals("What is this?", composedText("What is this?", listOf(file)))
        assertEquals("", composedText("", emptyList()))
    }

    @Test fun aQueuedSendExpiresAfterThirtyMinutes() {
        // Expiry starts at exactly 30 minutes; one millisecond earlier still counts as waiting.
        assertFalse(waitExpired(1_000L, 1_000L + 30 * 60_000L - 1))
        assertTrue(waitExpired(1_000L, 1_000L + 30 * 60_000L))
    }

    private fun config(mode: String, model: JSONObject) = model.put("provider_mode", mode)
        .put("model_metadata", JSONArray().put(jsonOf("id" to "m", "efforts" to JSONArray(listOf("low", "high")))))

    @Test fun effortPayloadsFollowTheProvider() {
        // Two provider modes nest the effort under their own key and field name. The compatible
        // mode puts reasoning_effort at the top, absent or null for default. An effort the model
        // does not offer throws IllegalArgumentException.
        assertEquals("""{"codex":{"reasoning_effort":"high"}}""",
            AssistantEffortModel.payload(config("codex", jsonOf("codex" to jsonOf("model" to "m"))), "high").toString())
        assertEquals("""{"claude":{"effort":"low"}}""",
            AssistantEffortModel.payload(config("claude_code", jsonOf("claude" to jsonOf("model" to "m"))), "low").toString())
        val compatible = config("openai_compatible", jsonOf("model" to "m"))
        assertTrue(AssistantEffortModel.payload(compatible, "default").isNull("reasoning_effort"))
        assertEquals("high", AssistantEffortModel.payload(compatible, "high").getString("reasoning_effort"))
        assertTrue(runCatching { AssistantEffortModel.payload(compatible, "ultra") }.exceptionOrNull() is IllegalArgumentException)
    }
}
