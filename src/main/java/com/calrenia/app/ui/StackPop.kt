/*
 * Wraps a back-stack pop as a no-argument function object that keeps the stack, the screen state
 * holder and the overlay text.
 */
package com.calrenia.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder

/** Reference to SignedInApp's pop. */
internal class StackPop(
    private val stack: List<String>,
    private val screens: SaveableStateHolder,
    private val overlayText: MutableState<String>
) : () -> Unit {
    /**
     * Invoking it forwards all three stored values to signedInAppPop.
     */
    override fun invoke() = signedInAppPop(
        stack = stack,
        screens = screens,
        overlayText = overlayText
    )
}
