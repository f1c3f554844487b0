package com.calrenia.app.ui.features

/** One light inside a scheduled window whose on/off state deviates from its target. */
data class WatchedLight(
    val entityId: String,
    val name: String,
    val window: String,
    val state: String,
    val expected: String,
    val disabled: Boolean,
    val deviatingMinutes: Int,
)
