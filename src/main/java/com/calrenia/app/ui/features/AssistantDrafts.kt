/*
 * Turns assistant drafts into a JSON array of id, text and files entries, keeping only entries
 * that fit a character budget. It also parses that text back into drafts.
 */
package com.calrenia.app.ui.features

import com.calrenia.app.ui.arr
import com.calrenia.app.ui.jsonOf
import com.calrenia.app.ui.objects
import com.calrenia.app.ui.str
import org.json.JSONArray
import org.json.JSONObject

fun encodeAssistantDrafts(rows: List<AssistantDraft>, budget: Int = 32_000): String {
    val entries = rows.map { row ->
        jsonOf(
            "id" to row.conversationId,
            "text" to savedDraftText(row.text),
            "files" to JSONArray(encodeComposerFiles(row.attachments)),
        )
    }
    val kept = mutableListOf<JSONObject>()
    // Starts at 2 for the enclosing brackets; each later entry adds a comma.
    var size = 2
    entries.forEach { entry ->
        val extra = entry.toString().length + if (kept.isEmpty()) 0 else 1
        // An entry that would overflow the budget is skipped rather than truncated, so later,
        // smaller entries may still fit. Example: with a budget of 10 and entries of 5 then 4
        // chars, 2+5=7 is kept, then 7+4+1=12 is skipped.
        if (size + extra <= budget) {
            kept += entry
            size += extra
        }
    }
    return JSONArray(kept).toString()
}

/**
 * Malformed JSON gives an empty list instead of throwing, and drafts whose empty flag is set are
 * dropped.
 */
fun decodeAssistantDrafts(value: String): List<AssistantDraft> =
    runCatching { JSONArray(value).objects() }
        .getOrDefault(emptyList())
        .map { item ->
            AssistantDraft(
                conversationId = item.str("id"),
                text = savedDraftText(item.str("text")),
                attachments = decodeComposerFiles(item.arr("files").toString()),
            )
        }
        .filterNot { it.empty }
