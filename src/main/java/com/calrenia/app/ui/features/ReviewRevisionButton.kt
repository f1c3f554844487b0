/*
 * Refresh icon button that increments the shared revision counter, so composables reading that
 * counter see a new value and recompose.
 */
package com.calrenia.app.ui.features

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class ReviewRevisionButton(private val revision: MutableIntState) {
    @Composable
    fun Content() {
        IconButton(onClick = { revision.intValue += 1 }) {
            Icon(Icons.Outlined.Refresh, "Refresh")
        }
    }
}
