/*
 * Immutable device row pairing a label and preformatted state text with an on flag.
 */
package com.calrenia.app.ui.grow

data class RoomDeviceView(val label: String, val stateText: String, val on: Boolean)
