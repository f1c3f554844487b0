package com.calrenia.app.ui.grow

import kotlin.text.Regex

/** A "HH:MM" time field. */
data class TimeFieldView(
    val entity: String,
    val label: String,
    val value: String,            // "HH:MM"
    val staged: Boolean,
    /** The backing time entity exists. */
    val available: Boolean = true,
) {
    /** Hour parsed from the [value], or null if it isn't a valid "HH:MM". */
    val hour: Int? get() = if (VALID.matches(value)) value.substring(0, 2).toInt() else null

    /** Minute parsed from the [value]; null if it isn't a valid "HH:MM". */
    val minute: Int? get() = if (VALID.matches(value)) value.substring(3, 5).toInt() else null

    private companion object {
        /**
         * Anchored, with exactly two digits on each side, so the fixed substring offsets stay in
         * bounds; "7:05" or "07:05:00" yield null.
         */
        val VALID = Regex("""^\d{2}:\d{2}$""")
    }
}
