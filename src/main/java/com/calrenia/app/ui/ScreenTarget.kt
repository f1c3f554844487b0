/*
 * Pairs an optional Overlay with a MainTab; a non-null overlay decides the saved-state key.
 */
package com.calrenia.app.ui

internal data class ScreenTarget(val top: Overlay?, val tab: MainTab)
