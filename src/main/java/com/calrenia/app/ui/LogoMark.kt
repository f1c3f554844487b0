/*
 * Draws the logo on a Canvas of the given size: a dim disc filling the square, a leaf made of two
 * cubic curves mirrored about the vertical center, and a thin midrib line in the background color.
 * Every coordinate is a fraction of the width or height, so the mark scales with size.
 */
package com.calrenia.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.calrenia.app.ui.theme.RgColors

/** The app's mark: a crimson leaf with its midrib on a dim crimson disc, [size] square. */
@Composable
fun LogoMark(modifier: Modifier = Modifier, size: Dp = 28.dp) {
    Canvas(modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        drawCircle(RgColors.crimsonDim)
        // The leaf runs from 20% down to 82% of the height and is symmetric about the center x, so
        // its bounds' top and bottom centers lie on its axis.
        val leaf = Path().apply {
            moveTo(w * 0.5f, h * 0.2f)
            cubicTo(w * 0.8f, h * 0.35f, w * 0.75f, h * 0.7f, w * 0.5f, h * 0.82f)
            cubicTo(w * 0.25f, h * 0.7f, w * 0.2f, h * 0.35f, w * 0.5f, h * 0.2f)
            close()
        }
        drawPath(leaf, RgColors.crimson2)
        // The midrib runs through those two center points, and its stroke is 4% of the width.
        drawLine(RgColors.bg, start = leaf.getBounds().topCenter, end = leaf.getBounds().bottomCenter, strokeWidth = w * 0.04f)
    }
}
