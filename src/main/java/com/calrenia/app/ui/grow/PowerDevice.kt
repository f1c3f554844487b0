/*
 * Immutable value pairing an entity string with a display name and a numeric color.
 */
package com.calrenia.app.ui.grow

data class PowerDevice(val entity: String, val name: String, val color: Long)
