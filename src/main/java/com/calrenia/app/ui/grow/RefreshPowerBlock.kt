/*
 * Loads history for the given entity ids and builds power chart results that also use the pending
 * changes.
 */
package com.calrenia.app.ui.grow

internal class RefreshPowerBlock(private val model: GrowViewModel, private val ids: List<String>, private val start: Long, private val end: Long, private val range: ChartRange) {
    suspend fun run(): GrowCharts.PowerResult {
        val hist = model.loadHistory(ids, start, end)
        // Pending state is read once here, so later pending edits need another run.
        return GrowCharts.power(hist, model.pending.effective(), start, end, range)
    }
}
