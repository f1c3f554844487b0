package com.calrenia.app.ui.grow.sections

import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Lays out a stepper value and its optional unit as one block: side by side when
 * [fitStepperValue] allows it, otherwise the unit below the value. When the block must shrink
 * to fit, only the value is scaled down; the unit keeps its natural size.
 */
internal class StepperValuePolicy(private val padding: Dp) : MeasurePolicy {

    private val GAP = 3.dp // horizontal gap between value and a side-by-side unit
    private val LIFT = 2.dp // lifts a side-by-side unit above the block's bottom edge

    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // Both children are measured at their natural width, with height capped to the slot.
        val capH = Constraints(maxHeight = constraints.maxHeight)
        val valueP = measurables[0].measure(capH)
        val unitP = measurables.getOrNull(1)?.measure(capH)
        val gapPx = GAP.roundToPx()
        val liftPx = LIFT.roundToPx()
        val fit = fitStepperValue(valueP.width, unitP?.width, gapPx, padding.roundToPx(), constraints.maxWidth)
        // The value scales about its top-left corner, so its width and height carry the same
        // scale before rounding.
        val sW = fit.scale
        // Example: a 120 px value at scale 0.75 gives sValueW 90.
        val sValueW = (valueP.width * sW).roundToInt()
        val sValueH = (valueP.height * sW).roundToInt()
        // With no unit this is true, but placement then uses the stacked branch, so a lone value
        // sits top-centered.
        val sideBySide = unitP == null || !fit.unitBelow
        val contentW = when {
            unitP == null -> sValueW
            sideBySide -> sValueW + gapPx + unitP.width
            else -> maxOf(sValueW, unitP.width)
        }
        // Side by side the unit is lifted by liftPx; stacked, the unit sits directly below the value.
        val contentH = when {
            unitP == null -> sValueH
            // Example: value 40 px, unit 16 px plus a 2 px lift gives 40 px.
            sideBySide -> maxOf(sValueH, unitP.height + liftPx)
            else -> sValueH + unitP.height
        }
        // The padding chosen by fitStepperValue is added on both sides; coerceIn clips content
        // wider than maxWidth.
        val w = (contentW + fit.padding * 2).coerceIn(constraints.minWidth, constraints.maxWidth)
        val h = contentH.coerceIn(constraints.minHeight, constraints.maxHeight)
        return layout(w, h) {
            if (unitP != null && sideBySide) {
                // The content block is centered horizontally; the value is bottom-aligned.
                val valueX = (w - contentW) / 2
                placeValue(valueP, valueX, h - sValueH, sW)
                // The unit sits right of the value, liftPx above the block's bottom edge.
                val unitY = h - liftPx - unitP.height
                unitP.place(valueX + sValueW + gapPx, unitY)
            } else {
                // Value centered at the top, unit centered directly below it.
                val valueX = (w - sValueW) / 2
                placeValue(valueP, valueX, 0, sW)
                if (unitP != null) {
                    unitP.place(
                        (w - unitP.width) / 2,
                        sValueH,
                    )
                }
            }
        }
    }

    private fun Placeable.PlacementScope.placeValue(placeable: Placeable, x: Int, y: Int, scale: Float) {
        // The layer scales only the drawing, not the measured size, so callers position with the
        // scaled sizes; at scale 1 or more no layer is created.
        if (scale >= 1f) placeable.place(x, y) else placeable.placeWithLayer(x, y) {
            scaleX = scale
            scaleY = scale
            // A top-left origin keeps the scaled value inside x..x+sValueW and y..y+sValueH.
            transformOrigin = TransformOrigin(0f, 0f)
        }
    }

    override fun IntrinsicMeasureScope.minIntrinsicWidth(measurables: List<IntrinsicMeasurable>, height: Int): Int =
        measurables.maxOf { it.maxIntrinsicWidth(height) } // widest single child at its natural width

    /**
     * Side-by-side natural width: value, gap and unit only when a unit exists, plus padding on
     * both sides.
     */
    override fun IntrinsicMeasureScope.maxIntrinsicWidth(measurables: List<IntrinsicMeasurable>, height: Int): Int =
        measurables[0].maxIntrinsicWidth(height) +
            (measurables.getOrNull(1)?.maxIntrinsicWidth(height)?.plus(GAP.roundToPx()) ?: 0) +
            padding.roundToPx() * 2

    override fun IntrinsicMeasureScope.minIntrinsicHeight(measurables: List<IntrinsicMeasurable>, width: Int): Int =
        intrinsicHeight(measurables, width)

    override fun IntrinsicMeasureScope.maxIntrinsicHeight(measurables: List<IntrinsicMeasurable>, width: Int): Int =
        intrinsicHeight(measurables, width)

    private fun IntrinsicMeasureScope.intrinsicHeight(measurables: List<IntrinsicMeasurable>, width: Int): Int {
        val value = measurables[0]
        val unit = measurables.getOrNull(1)
        // Natural widths are used because measure also measures children unbounded in width, so
        // both reach the same fit.
        val fit = fitStepperValue(
            value.maxIntrinsicWidth(Int.MAX_VALUE),
            unit?.maxIntrinsicWidth(Int.MAX_VALUE),
            GAP.roundToPx(),
            padding.roundToPx(),
            width,
        )
        // Mirrors measure: side by side the lifted unit or the scaled value, whichever is taller;
        // stacked the scaled value plus the unit; without a unit the scaled value alone.
        val sValueH = (value.maxIntrinsicHeight(Int.MAX_VALUE) * fit.scale).roundToInt()
        return when {
            unit == null -> sValueH
            !fit.unitBelow -> maxOf(sValueH, unit.maxIntrinsicHeight(Int.MAX_VALUE) + LIFT.roundToPx())
            else -> sValueH + unit.maxIntrinsicHeight(Int.MAX_VALUE)
        }
    }
}
