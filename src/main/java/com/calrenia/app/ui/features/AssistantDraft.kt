/*
 * Pairs a conversation id with text and attachments; empty requires both to be empty.
 */
package com.calrenia.app.ui.features

import org.json.JSONObject

data class AssistantDraft(val conversationId: String, val text: String, val attachments: List<JSONObject>) {
    val empty get() = text.isEmpty() && attachments.isEmpty()
}
