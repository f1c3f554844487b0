/*
 * Turns failures into user-facing text. plainError maps an ApiException code through
 * plainApiMessage, puts the caller's context in front, and adds the server's raw text on a new
 * line when it says something different; other errors fall back to their trimmed message, or to
 * the context.
 */
package com.calrenia.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.calrenia.app.data.ApiException

/** Keeps the formatter in sync with the phone's clock and time zone. */
@Composable
fun FollowDeviceClock() {
    // Runs on every recomposition, so the sync repeats each time this composable recomposes.
    RgFormat.sync(LocalContext.current)
}

/** A friendlier error message, with the server's exact text kept underneath. */
fun Throwable.plainError(context: String): String {
    val raw = message?.trim().orEmpty()
    val api = this as? ApiException
    // Returns early for non-API errors and unmapped codes, so a blank-message error yields just
    // the context.
    val plain = api?.code?.let { plainApiMessage(it, raw) } ?: return raw.ifBlank { context }
    // For example, context "Saving failed.", code "not_found" and raw "row 7 missing" give "Saving
    // failed. It no longer exists on the server.\nrow 7 missing"; raw text matching plain or
    // context, ignoring case, is dropped.
    return listOf(context.trim(), plain)
        .filter { it.isNotBlank() }
        .joinToString(" ")
        .let { sentence ->
            if (raw.isNotBlank() && !raw.equals(plain, true) && !raw.equals(context.trim(), true))
                "$sentence\n$raw" else sentence
        }
}

/**
 * With raw text "requires 2.4.1", "unsupported_version" picks the first dotted number and gives
 * "Needs Grow Diary 2.4.1 or newer."
 */
fun plainApiMessage(code: String, raw: String = ""): String? = when (code) {
    "timeout" -> "The server did not respond in time. Check the latest state before trying again."
    "unauthorized" -> "Your account is not allowed to do this, or you need to sign in again."
    "invalid_input" -> "The server did not accept the details."
    "unknown_command", "unsupported_command" -> "This server does not support this action."
    "unsupported_version" -> Regex("""\d+(?:\.\d+)+""").find(raw)?.value
        ?.let { "Needs Grow Diary $it or newer." }
        ?: "Needs a newer version of Grow Diary."
    "not_found" -> "It no longer exists on the server."
    else -> null
}
