/*
 * Loads one entity's history from startMs to endMs and converts it into switch chart points.
 */
package com.calrenia.app.ui.grow

import com.calrenia.app.ui.grow.charts.SeriesPoint

internal class RefreshSwitchHistoryBlock(private val model: GrowViewModel, private val entityId: String, private val startMs: Long, private val endMs: Long) {
    suspend fun run(): List<SeriesPoint> {
        val points = model.loadHistory(listOf(entityId), startMs, endMs)
        // Indexing the map yields null when the entity is absent, so switchPoints receives a
        // nullable list.
        return GrowCharts.switchPoints(points[entityId])
    }
}
