package com.calrenia.app.ui.grow

/**
 * Which Grow sections are shown; by default every section and every tent is visible.
 */
data class GrowSections(
    val setupFound: Boolean = true,
    val power: Boolean = true,
    val powerLive: Boolean = true,
    val tents: Boolean = true,
    val lightTents: Set<TentId> = TentId.entries.toSet(),
    val vpdTents: Set<TentId> = TentId.entries.toSet(),
    val roomEstimator: Boolean = true,
    val exhaust: Boolean = true,
    val battery: Boolean = true,
    val muteDuration: Boolean = true,
    val vpdAutomation: Boolean = true,
)
