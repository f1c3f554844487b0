/*
 * Holds the Preview-and-Apply bar's state, and derives both its visibility and its count label
 * from the number of pending changes.
 */
package com.calrenia.app.ui.grow

/** Preview-&-Apply state. */
data class ApplyBarView(
    val count: Int = 0,
    val status: String = "Preview — not applied",
    val hasError: Boolean = false,
    val applying: Boolean = false,
    val applyEnabled: Boolean = false,
    val discardEnabled: Boolean = true,
    val applyLabel: String = "Apply Changes",
) {
    val visible: Boolean get() = count > 0
    /**
     * Only a count of 1 is singular, so 0 gives "0 changes".
     */
    val countText: String get() = if (count == 1) "1 change" else "$count changes"
}
