/*
 * Wraps the tent's light block in a lazy list item that fades and slides when it is added, moved
 * or removed. The toggle and time callbacks pass through unchanged.
 */
package com.calrenia.app.ui.grow

import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.calrenia.app.ui.grow.sections.LightBlock

class LightBlockItem(
    private val tent: TentView,
    private val toggle: (String) -> Unit,
    private val setTime: (String, Int, Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Box(
            modifier = with(scope) {
                // Items fade in over 220 ms, move over 250 ms and fade out faster, over 160 ms.
                Modifier.animateItem(
                    fadeInSpec = tween(220),
                    placementSpec = tween(250),
                    fadeOutSpec = tween(160),
                )
            },
            contentAlignment = Alignment.TopStart
        ) {
            LightBlock(tent, toggle, setTime)
        }
    }
}
