/*
 * Bundles a line Path, a fill Path and a minY float.
 */
package com.calrenia.app.ui.grow.charts

import androidx.compose.ui.graphics.Path

internal class LineSegment(
    val line: Path,
    val fill: Path,
    val minY: Float,
)
