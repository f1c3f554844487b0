package com.calrenia.app.ui.features

import com.calrenia.app.data.CommandPolicy
import com.calrenia.app.ui.jsonOf
import com.calrenia.app.ui.objects
import com.calrenia.app.ui.str
import org.json.JSONArray
import org.json.JSONObject

val CHAT_REFRESH_KINDS = setOf("conversations", "changes", "knowledge")

const val RESTORED_QUEUE_NOTE = "This message may not have been sent before the app closed. Check the conversation, then send it again."

const val DEFAULT_MAX_MESSAGE_CHARS = 200_000

const val DEFAULT_MAX_UPLOAD_MB = 2048

const val MAX_UPLOAD_MB = 16_384

const val LIVE_END_GRACE_MS = 2_000L

const val TURN_RECHECK_MS = 60_000L

// Delays before each attempt to load the limits.
val LIMITS_RETRY_MS = listOf(0L, 5_000L, 30_000L, 120_000L)

const val LIMITS_AWAIT_MS = 125_000L

// Longest a queued send may wait before it counts as expired.
const val QUEUE_MAX_WAIT_MS = 30L * 60L * 1000L // 30 minutes

// True once a queued send saved at savedMs has waited QUEUE_MAX_WAIT_MS or longer.
fun waitExpired(savedMs: Long, nowMs: Long): Boolean =
    nowMs - savedMs >= QUEUE_MAX_WAIT_MS

// Attachment-only sends get a default prompt; any non-blank text is sent as typed.
fun composedText(value: String, attachments: List<JSONObject>): String =
    when {
        // Blank text with no attachments falls through and is returned unchanged.
        value.isBlank() && attachments.isNotEmpty() ->
            if (attachments.any { it.str("kind") == "file" }) "Please look at the attached file(s)."
            else "Please review the attached photo."
        else -> value
    }

// Texts longer than this are not persisted.
const val SAVED_TEXT_MAX_CHARS = 16_000

// Total characters of all persisted texts together.
const val SAVED_TEXTS_BUDGET_CHARS = 32_000

// Keeps items in order while each fits the per-text limit and the running
// total stays within the budget; items that don't fit are skipped.
fun <T> withinSavedBudget(
    items: List<T>,
    budget: Int = SAVED_TEXTS_BUDGET_CHARS,
    text: (T) -> String,
): List<T> {
    var used = 0
    // Each item is judged on its own, so one oversized or over-budget text does not stop later,
    // shorter ones. With a 32,000 budget, texts of 20,000, 15,000 and 10,000 keep the first and
    // third (30,000 total).
    return items.filter { draft ->
        val len = text(draft).length
        (len <= SAVED_TEXT_MAX_CHARS && used + len <= budget).also { ok -> if (ok) used += len }
    }
}

/**
 * An over-limit draft is saved as empty rather than cut short.
 */
fun savedDraftText(value: String): String =
    if (value.length > SAVED_TEXT_MAX_CHARS) "" else value

// Builds the queue from the paired saved lists. Skips any id whose text is
// missing and falls back for missing note/files/time values; files go through
// `decodeComposerFiles`.
fun restoredQueue(
    ids: List<String>,
    texts: List<String>,
    files: List<String>,
    times: List<Long>,
    notes: List<String>,
): List<QueuedMessage> = ids.mapIndexedNotNull { i, id ->
    val text = texts.getOrNull(i) ?: return@mapIndexedNotNull null
    // A missing entry becomes an empty string, which fails to parse and restores with no
    // attachments.
    val fileJson = files.getOrNull(i).orEmpty()
    QueuedMessage(
        id,
        text,
        decodeComposerFiles(fileJson),
        times.getOrNull(i) ?: 0L,
        notes.getOrNull(i).orEmpty().ifBlank { RESTORED_QUEUE_NOTE },
    )
}

// True only when both ids are known and they differ.
fun savedForOtherUser(savedUserId: String, userId: String): Boolean =
    savedUserId.isNotBlank() && userId.isNotBlank() && savedUserId != userId

// Demo mode never offers archive restore; otherwise the command policy decides,
// and any failure counts as unsupported.
fun archiveRestoreSupported(version: String, isDemo: Boolean): Boolean {
    if (isDemo) return false
    // An exception from the policy check counts as unsupported.
    return runCatching { CommandPolicy.supports("offsite/restore", version) }.getOrDefault(false)
}

/**
 * A row without attachment_id is saved under its "id" instead.
 */
fun encodeComposerFiles(rows: List<JSONObject>): String = JSONArray().apply {
    rows.forEach { a ->
        put(
            jsonOf(
                "attachment_id" to a.str("attachment_id", a.str("id")),
                "name" to a.str("name", "Attachment"),
                "kind" to a.str("kind", "file"),
            ),
        )
    }
}.toString()

/**
 * Malformed JSON decodes to an empty list, and rows without attachment_id are dropped. "id" is set
 * to the same value, so encoding the result again keeps that id.
 */
fun decodeComposerFiles(value: String): List<JSONObject> =
    runCatching { JSONArray(value).objects() }
        .getOrDefault(emptyList())
        .filter { it.str("attachment_id").isNotBlank() }
        .map { a ->
            jsonOf(
                "id" to a.str("attachment_id"),
                "attachment_id" to a.str("attachment_id"),
                "name" to a.str("name", "Attachment"),
                "kind" to a.str("kind", "file"),
            )
        }
