/*
 * Immutable target row: entity, value text, a staged flag and flags allowing decrement or
 * increment.
 */
package com.calrenia.app.ui.grow

data class RoomTargetView(
    val entity: String,
    val valueText: String,
    val staged: Boolean,
    val canDecrement: Boolean,
    val canIncrement: Boolean,
)
