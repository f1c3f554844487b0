package com.calrenia.app.ui.grow

/** An on/off toggle row. */
data class ToggleView(
    val entity: String,
    val on: Boolean,
    val staged: Boolean,
    val available: Boolean,
    /** Display label; empty by default. */
    val label: String = "",
    /** Secondary line; empty by default. */
    val sub: String = "",
)
