/*
 * Keeps the scrub x position, null when no scrub is active, and a width as Compose state so
 * readers recompose.
 */
package com.calrenia.app.ui.grow.charts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class ScrubState {
    var x: Float? by mutableStateOf<Float?>(null)
    var width: Int by mutableStateOf(0)
}
