/*
 * Wraps the tent's VPD block in an animated lazy list item, passing the toggle and step callbacks
 * through.
 */
package com.calrenia.app.ui.grow

import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.calrenia.app.ui.grow.sections.VpdBlock

class VpdBlockItem(
    private val tent: TentView,
    private val toggle: (String) -> Unit,
    private val step: (String, Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Box(
            modifier = with(scope) {
                // Same timings as the light block item: 220 ms fade in, 250 ms placement and 160
                // ms fade out.
                Modifier.animateItem(
                    fadeInSpec = tween(220),
                    placementSpec = tween(250),
                    fadeOutSpec = tween(160),
                )
            },
            contentAlignment = Alignment.TopStart
        ) {
            // VpdBlock receives only the vpdBlock part of the tent, not the whole TentView.
            VpdBlock(tent.vpdBlock, toggle, step)
        }
    }
}
