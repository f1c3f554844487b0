/*
 * Turns assistant chat state and message JSON into display decisions: the send-button mode,
 * whether a draft can be queued during a running reply, message style and visibility, list keys,
 * the opening scroll position, and labels for tool calls, effort levels and archived
 * conversations. assistantOpeningScrollTarget reuses the visibility rule of
 * assistantMessagePresentation, so changing one changes the other.
 */
package com.calrenia.app.ui.features

import com.calrenia.app.ui.arr
import com.calrenia.app.ui.obj
import com.calrenia.app.ui.str
import org.json.JSONObject

internal fun assistantSendPresentation(
    text: String,
    attachmentCount: Int,
    maxChars: Int,
    uploading: Boolean,
    working: Boolean,
    conversationId: String,
    mutating: Boolean,
    cancelling: Boolean,
): AssistantSendPresentation = when {
    // Stop is checked before any draft check, so it wins even with an empty draft; it is enabled
    // only with a conversation id and no mutation or cancel in flight.
    working -> AssistantSendPresentation(
        mode = AssistantSendMode.Stop,
        enabled = conversationId.isNotBlank() && !mutating && !cancelling,
    )
    (text.isBlank() && attachmentCount <= 0) || text.length > maxChars ||
        attachmentCount > 20 || uploading ->
        AssistantSendPresentation(AssistantSendMode.Inactive, enabled = false)
    else -> AssistantSendPresentation(AssistantSendMode.Send, enabled = true)
}

/**
 * Uses the same draft limits as Send, but only while a reply is working and no draft is already
 * queued.
 */
internal fun assistantCanQueue(
    text: String,
    attachmentCount: Int,
    maxChars: Int,
    uploading: Boolean,
    working: Boolean,
    conversationId: String,
    hasQueued: Boolean,
): Boolean = working && conversationId.isNotBlank() && !hasQueued && !uploading &&
    (text.isNotBlank() || attachmentCount > 0) && text.length <= maxChars &&
    attachmentCount <= 20

/**
 * Visible means text (including the fallback for a blank cancelled or failed turn), attachments or
 * context pictures; the next flag holds only for finished assistant replies that have text.
 */
internal fun assistantMessagePresentation(message: JSONObject): AssistantMessagePresentation {
    val user = message.str("role") == "user"
    val status = message.str("turn_status")
    val text = message.str("content").ifBlank {
        when (status) {
            "cancelled" -> "Reply cancelled."
            "failed" -> "The reply could not finish."
            else -> ""
        }
    }
    return AssistantMessagePresentation(
        if (user) AssistantMessageStyle.GrowerBubble else AssistantMessageStyle.AssistantPlain,
        text,
        text.isNotBlank() || message.arr("attachments").length() > 0 ||
            message.obj("context_package").arr("pictures").length() > 0,
        !user && text.isNotBlank() &&
            status !in setOf("running", "failed", "cancelled"),
        status == "failed",
    )
}

/**
 * Without an id or message_id, the key mixes role, timestamp, content hash and index, so identical
 * messages that lack an id still get different keys.
 */
internal fun assistantMessageKey(message: JSONObject, index: Int): String {
    val id = message.str("id", message.str("message_id")).takeIf { it.isNotBlank() }
    return id?.let { "message-$it" }
        ?: "message-${message.str("role")}-${message.optLong("ts")}-" +
            "${message.str("content").hashCode()}-$index"
}

/**
 * For example, leadingItems 2, last visible message at 5 and totalItems 6 give min(7, 5) = 5; with
 * no visible message the result is 0.
 */
internal fun assistantOpeningScrollTarget(
    messages: List<JSONObject>,
    leadingItems: Int,
    totalItems: Int,
    running: Boolean,
): Int {
    if (running) return (totalItems - 1).coerceAtLeast(0)
    val message = messages.indexOfLast {
        assistantMessagePresentation(it).visible
    }.takeIf { it >= 0 } ?: return 0
    return (leadingItems + message).coerceAtMost((totalItems - 1).coerceAtLeast(0))
}

/**
 * Falls back from tool to name to function.name.
 */
internal fun toolCallName(call: JSONObject): String =
    call.str("tool").ifBlank {
        call.str("name").ifBlank { call.obj("function").str("name") }
    }

internal fun effortWord(level: String): String = when (level) {
    "" -> ""
    "default" -> "Provider default"
    "auto" -> "Auto"
    "minimal" -> "Minimal"
    "low" -> "Low"
    "medium" -> "Medium"
    "high" -> "High"
    "xhigh" -> "Extra high"
    "ultra" -> "Ultra"
    "max" -> "Max"
    else -> level.words()
}

/**
 * A true continued overrides the count; a missing or zero message_count gives the generic wording.
 */
internal fun offsiteConversationText(info: JSONObject, continued: Boolean): String {
    val count = info.optInt("message_count", 0)
    val subject = when {
        continued -> "The earlier messages of this conversation were"
        count == 1 -> "The 1 message of this conversation was"
        count > 1 -> "The $count messages of this conversation were"
        else -> "This conversation was"
    }
    return "$subject moved to the offsite archive to keep this host under its storage limit. " +
        "Load it back to read or continue it."
}

// Splits a grow diary media path into its media id and size name.
internal fun growDiaryMediaRef(path: String): Pair<String, String>? =
    Regex("^/api/grow_diary/media/([A-Za-z0-9_-]+)\\?size=([a-z]+)$")
        .matchEntire(path)
        ?.let { it.groupValues[1] to it.groupValues[2] }
