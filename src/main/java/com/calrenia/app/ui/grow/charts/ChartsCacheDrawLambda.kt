/*
 * Wraps the inputs of one cached chart draw as a function object whose invoke forwards them with
 * the CacheDrawScope to chartCacheDraw and returns its DrawResult.
 */
package com.calrenia.app.ui.grow.charts

import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.text.TextMeasurer

class ChartsCacheDrawLambda(
    private val data: ClimateChartData,
    private val pair: Pair<*, *>,
    private val measurer: TextMeasurer,
    private val value: Long,
) : (CacheDrawScope) -> DrawResult {
    override fun invoke(scope: CacheDrawScope): DrawResult {
        return chartCacheDraw(data, pair, measurer, value, scope)
    }
}
