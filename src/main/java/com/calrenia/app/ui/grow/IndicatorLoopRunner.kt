/*
 * Wraps GrowViewModel.indicatorLoop so a caller can start it through run().
 */
package com.calrenia.app.ui.grow

internal class IndicatorLoopRunner(private val model: GrowViewModel) {
    suspend fun run() = model.indicatorLoop()
}
