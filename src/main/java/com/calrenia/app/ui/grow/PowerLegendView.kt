/*
 * Immutable legend entry holding a name, color, text and a dim flag.
 */
package com.calrenia.app.ui.grow

data class PowerLegendView(val name: String, val color: Long, val text: String, val dim: Boolean)
