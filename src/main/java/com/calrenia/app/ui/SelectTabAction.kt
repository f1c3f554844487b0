/*
 * Wraps tab selection as a function object of MainTab that holds the back stack, the saveable
 * screen state holder and two text states.
 */
package com.calrenia.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder

/** Reference to SignedInApp's selectTab. */
internal class SelectTabAction(
    private val stack: List<String>,
    private val screens: SaveableStateHolder,
    private val overlayText: MutableState<String>,
    private val tabText: MutableState<String>
) : (MainTab) -> Unit {
    /**
     * Each call forwards the stored values and the chosen tab, by name, to signedInAppSelectTab.
     */
    override fun invoke(value: MainTab) = signedInAppSelectTab(
        stack = stack,
        screens = screens,
        overlayText = overlayText,
        tabText = tabText,
        value = value
    )
}
