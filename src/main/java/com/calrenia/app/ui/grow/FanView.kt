package com.calrenia.app.ui.grow

/** Per-fan display model. */
data class FanView(
    val key: String,
    val name: String,
    val port: String,
    val setpointEntity: EntityId,
    val liveEntity: EntityId,
    val levelText: String,
    val ofText: String,
    val barFraction: Float,
    val spinning: Boolean,
    /** Seconds for one full revolution of the spin animation, or `null`. */
    val spinPeriodSeconds: Float?,
    val stale: Boolean,
    val locked: Boolean,
    val staged: Boolean,
    val canDecrement: Boolean,
    val canIncrement: Boolean,
)
