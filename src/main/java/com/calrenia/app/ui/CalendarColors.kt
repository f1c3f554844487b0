package com.calrenia.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.calrenia.app.ui.diary.EntryCategories

// ── Entry category palette ───────────────────────────────────────────────────

/** The app's accent colour for a journal category. */
fun eventColor(type: String, subtype: String = ""): Color =
    EntryCategories.of(type, subtype).color

/** Human label for a journal category. */
fun entryCategoryLabel(type: String, subtype: String = ""): String =
    EntryCategories.of(type, subtype).label

/** Icon for a journal category. */
fun eventIcon(type: String, subtype: String = ""): ImageVector =
    EntryCategories.of(type, subtype).icon

private val plantColors = listOf(
    Color(0xFFB2D4A3), Color(0xFF9BCDE8), Color(0xFFE3BE85), Color(0xFFD5B9E8),
    Color(0xFF98D5C5), Color(0xFFF0B3A4), Color(0xFFDABBD1), Color(0xFFC7C998)
)

/** Stable colour tint for a plant, derived from its id. */
fun plantColor(id: String): Color {
    // An empty id gets the muted colour, not a palette entry.
    if (id.isEmpty()) return muted
    // This masks the hash to unsigned so the index is never negative, and String.hashCode keeps it
    // the same across runs. For example, a hash of -1 gives 4294967295 % 8 = 7.
    val code = id.hashCode().toLong() and 0xFFFFFFFFL
    return plantColors[(code % plantColors.size).toInt()]
}
