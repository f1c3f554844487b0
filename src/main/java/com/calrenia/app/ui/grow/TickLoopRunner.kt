/*
 * Wraps GrowViewModel.tickLoop so a caller can start it through run().
 */
package com.calrenia.app.ui.grow

internal class TickLoopRunner(private val model: GrowViewModel) {
    suspend fun run() = model.tickLoop()
}
