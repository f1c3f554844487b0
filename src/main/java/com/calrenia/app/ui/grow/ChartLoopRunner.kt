/*
 * Wraps GrowViewModel.chartLoop so a caller can start it through run().
 */
package com.calrenia.app.ui.grow

internal class ChartLoopRunner(private val model: GrowViewModel) {
    suspend fun run() = model.chartLoop()
}
