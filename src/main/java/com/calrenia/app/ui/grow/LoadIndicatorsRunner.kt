/*
 * Wraps GrowViewModel.loadIndicators so a caller can invoke it through run().
 */
package com.calrenia.app.ui.grow

internal class LoadIndicatorsRunner(private val model: GrowViewModel) {
    suspend fun run() = model.loadIndicators()
}
