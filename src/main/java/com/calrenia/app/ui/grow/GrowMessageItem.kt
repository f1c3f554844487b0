/*
 * Shows one dismissible message as a lazy list row, with dismissal routed to
 * GrowViewModel.dismissMessage.
 */
package com.calrenia.app.ui.grow

import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class GrowMessageItem(private val message: String, private val vm: GrowViewModel) : LazyItemContent {
    @Composable
    override fun LazyItemScope.invoke() {
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier.animateItem(
                fadeInSpec = tween(durationMillis = 220),
                placementSpec = tween(durationMillis = 250),
                fadeOutSpec = tween(durationMillis = 160)
            )
        ) {
            MessageRow(message = message, onDismiss = vm::dismissMessage)
        }
    }
}
