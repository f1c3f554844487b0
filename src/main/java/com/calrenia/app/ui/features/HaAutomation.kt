/*
 * Holds one automation's id, name, state and optional last-trigger time.
 */
package com.calrenia.app.ui.features

import java.time.Instant

data class HaAutomation(
    val entityId: String,
    val name: String,
    val state: String,
    val lastTriggered: Instant?,
)
