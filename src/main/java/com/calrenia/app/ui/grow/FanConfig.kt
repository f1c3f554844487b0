package com.calrenia.app.ui.grow

/**
 * One fan bank's configuration. `setpoint` holds the target entity, `live` the measured speed
 * entity.
 */
data class FanConfig(
    val key: String,
    val setpoint: EntityId,
    val live: EntityId,
    val name: String,
    val port: String,
    val lockedByAutomation: Boolean,
)
