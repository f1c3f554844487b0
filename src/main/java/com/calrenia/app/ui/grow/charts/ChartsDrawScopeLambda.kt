/*
 * Captures the precomputed pieces of one chart frame, including points, plot, bounds, path,
 * stroke, optional edge labels and value range, as a function object that hands them to chartDraw
 * with the current DrawScope.
 */
package com.calrenia.app.ui.grow.charts

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextLayoutResult

class ChartsDrawScopeLambda(
    private val points: List<*>,
    private val plot: ChartMath.Plot,
    private val left: Float,
    private val top: Float,
    private val right: Float,
    private val path: Path,
    private val stroke: Stroke,
    private val leftLabel: TextLayoutResult?,
    private val bottom: Float,
    private val labelY: Float,
    private val rightLabel: TextLayoutResult?,
    private val minValue: Double,
    private val maxValue: Double,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        // Keep this argument order matched to chartDraw's parameters, because left, top, right and
        // bottom are all Floats and a swap would still compile.
        chartDraw(points, plot, left, top, right, path, stroke, leftLabel, bottom, labelY, rightLabel, minValue, maxValue, scope)
    }
}
