/*
 * Holds one queued message for a conversation: its text, attachments, queue time and optional
 * note.
 */
package com.calrenia.app.ui.features

import org.json.JSONObject

data class QueuedMessage(
    val conversationId: String,
    val text: String,
    val attachments: List<JSONObject>,
    val queuedMs: Long,
    val note: String = "",
)
