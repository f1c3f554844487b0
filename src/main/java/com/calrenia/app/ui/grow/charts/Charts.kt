/*
 * Draws three Compose charts: climate lines, switch on/off steps and stacked power bands, all over
 * geometry and labels supplied by ChartMath. Each chart stacks several layers in a fixed-height
 * Box: a Spacer that draws the data through drawWithCache, a transparent ScrubSurface that writes
 * the touch x position into a ScrubState, a Canvas for the cursor, and a tooltip placed by
 * ChartMath.tooltipLeft. Scrub state survives recomposition and its x is cleared when the data
 * object changes, and the sample index comes from x and the surface width. While loading, the
 * drawing is dimmed to 35%, scrubbing is off and a centered message may appear.
 */
package com.calrenia.app.ui.grow.charts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgType

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Fixed heights per chart; every chart fills the available width, so only the vertical size is
 * pinned here.
 */
private val ClimateHeight = 180.dp
private val SwitchHeight = 120.dp
private val PowerHeight = 190.dp
private val AxisStyle = RgType.monoAxis.copy(letterSpacing = 0.em)
private val TimeAxisStyle = RgType.monoAxis
private val TipShape = RoundedCornerShape(10.dp)
/**
 * Shared base style for every tooltip line; individual lines copy it to change spacing or weight.
 */
private val TipText = TextStyle(
    color = RgColors.ink,
    fontSize = 10.sp,
    fontFamily = RgType.mono,
    lineHeight = 15.sp,
)

/**
 * Plots RH, temperature, VPD and a dashed VPD target against one time axis. Temperature uses a
 * data-derived range with labels on the left, VPD uses fixed bounds with labels on the right, and
 * RH uses fixed bounds with no axis labels. vpdTint colours the VPD line, fill, cursor dot and
 * every tooltip row not labelled Temp or RH.
 */
@Composable
fun ClimateChart(
    data: ClimateChartData?,
    vpdTint: Color,
    loading: Boolean,
    modifier: Modifier = Modifier,
) {
    val measurer = rememberTextMeasurer(cacheSize = 24)
    // Null data counts as empty, so only the message layer is composed.
    val isEmpty = data?.let(ChartMath::climateIsEmpty) ?: true
    // Keyed on data, so swapping in a new dataset drops any cursor left from the previous one.
    val scrub = rememberScrubState(data)

    Box(
        modifier
            .fillMaxWidth()
            .height(ClimateHeight)
            .semantics { contentDescription = "Climate chart" },
    ) {
        if (data != null && !isEmpty) {
            // Remembered per data object so the drawing cache and the cursor dots use the same
            // temperature scale.
            val tempRange = remember(data) { ChartMath.tempRange(data.temp.map { it.value }) }
            Spacer(
                Modifier
                    .matchParentSize()
                    .alpha(if (loading) 0.35f else 1f)
                    .drawWithCache {
                        // The cache block builds paths, strokes and measured labels once per size
                        // or captured-value change, and onDrawBehind only paints them. Pads are
                        // stored in dp units and converted to pixels for this density.
                        val plot = ChartMath.plot(size.width, size.height, ChartMath.CLIMATE_PADS.toPx(density = this))
                        val stroke = 1.6.dp.toPx()
                        // Each series becomes a list of LineSegment, one per run returned by
                        // ChartMath.segments, so each run gets its own line and fill.
                        val rhLines = linePaths(data.rh.map { it.value }, plot, ChartMath.RH_MIN, ChartMath.RH_MAX)
                        val tempLines = linePaths(data.temp.map { it.value }, plot, tempRange.first, tempRange.second)
                        val vpdLines = linePaths(data.vpd.map { it.value }, plot, ChartMath.VPD_MIN, ChartMath.VPD_MAX)
                        // The target uses the VPD bounds so the dashed line is comparable with the
                        // VPD curve.
                        val targetLines = linePaths(data.target.map { it.value }, plot, ChartMath.VPD_MIN, ChartMath.VPD_MAX)
                        val line = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round)
                        val dashed = Stroke(
                            width = stroke,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
                        )
                        // The draw loop reads indices 0 to 4 of both label lists, so
                        // tempAxisLabels and vpdAxisLabels must return at least five entries,
                        // ordered from the top grid line down.
                        val tempLabels = ChartMath.tempAxisLabels(tempRange).map { measurer.measure(it, AxisStyle) }
                        val vpdLabels = ChartMath.vpdAxisLabels().map { measurer.measure(it, AxisStyle) }
                        val timeLabels = ChartMath.timeAxisLabels(data.hours).map { measurer.measure(it, TimeAxisStyle) }
                        val axisGap = 6.dp.toPx()
                        val labelNudge = 3.dp.toPx()

                        onDrawBehind {
                            // Four divisions give five grid lines. With plot.top 10 and height
                            // 120, labels sit on y 10, 40, 70, 100 and 130 plus labelNudge, which
                            // drops each baseline slightly below its line.
                            drawGrid(plot, 4)
                            repeat(5) { index ->
                                val y = plot.top + plot.height / 4f * index + labelNudge
                                // Temperature labels are right-aligned to end axisGap left of the
                                // plot, and VPD labels start axisGap right of it.
                                drawLabel(tempLabels[index], plot.left - axisGap - tempLabels[index].size.width, y)
                                drawLabel(vpdLabels[index], plot.right + axisGap, y)
                            }
                            timeLabels.indices.forEach { index ->
                                val x = plot.left + plot.width / (timeLabels.size - 1) * index
                                // The time-label baseline sits axisGap above the bottom of the
                                // whole canvas, not the plot.
                                drawLabel(timeLabels[index], x - timeLabels[index].size.width / 2f, size.height - axisGap)
                            }
                            // Paint order puts RH lowest, then temperature, then VPD, with the
                            // dashed target on top.
                            rhLines.forEach { drawPath(it.line, RgColors.chartRh, style = line) }
                            tempLines.forEach {
                                // The fill fades from 20% alpha at the segment's highest point
                                // down to transparent at the plot bottom.
                                drawPath(it.fill, verticalFade(RgColors.chartTemp, 0.20f, it.minY, plot.bottom))
                                drawPath(it.line, RgColors.chartTemp, style = line)
                            }
                            vpdLines.forEach {
                                drawPath(it.fill, verticalFade(vpdTint, 0.22f, it.minY, plot.bottom))
                                drawPath(it.line, vpdTint, style = line)
                            }
                            targetLines.forEach { drawPath(it.line, RgColors.chartTargetLine, alpha = 0.65f, style = dashed) }
                        }
                    },
            )
            if (!loading) {
                // Null when no touch is recorded. Otherwise the x position is mapped onto one of
                // data.temp.size columns using the measured surface width.
                val index = scrub.x?.let { ChartMath.sampleIndex(it, scrub.width.toFloat(), data.temp.size) }
                // Composed after the drawing Spacer so it sits above it in z-order and receives
                // pointer events.
                ScrubSurface(scrub)
                if (index != null) {
                    Canvas(Modifier.matchParentSize()) {
                        val plot = ChartMath.plot(size.width, size.height, ChartMath.CLIMATE_PADS.toPx(density = this))
                        // Uses the same plot and xOfIndex as the lines, so the cursor lands
                        // exactly on the sample column.
                        val x = plot.xOfIndex(index, data.temp.size)
                        drawCursor(x, plot)
                        val radius = 2.5.dp.toPx()
                        // getOrNull plus the nullable value skip a dot when a series is shorter
                        // than temp or has no reading at that column.
                        data.rh.getOrNull(index)?.value?.let { drawCircle(RgColors.chartRh, radius, Offset(x, plot.yOf(it, ChartMath.RH_MIN, ChartMath.RH_MAX))) }
                        data.temp.getOrNull(index)?.value?.let { drawCircle(RgColors.chartTemp, radius, Offset(x, plot.yOf(it, tempRange.first, tempRange.second))) }
                        data.vpd.getOrNull(index)?.value?.let { drawCircle(vpdTint, radius, Offset(x, plot.yOf(it, ChartMath.VPD_MIN, ChartMath.VPD_MAX))) }
                    }
                    // Row colours are chosen by label text: "Temp" and "RH" get their series
                    // colours, and anything else gets vpdTint.
                    val tooltip = ChartMath.climateTip(data, index)
                    // index is non-null only when scrub.x was non-null, so the 0f fallback covers
                    // only a change between the two reads.
                    ChartTooltip(scrub.x ?: 0f, scrub.width) {
                        TipTime(tooltip.time)
                        tooltip.rows.forEach { row ->
                            TipRowLine(row.label, row.value, when (row.label) { "Temp" -> RgColors.chartTemp; "RH" -> RgColors.chartRh; else -> vpdTint })
                        }
                    }
                }
            }
        }
        // Composed last so it draws over the dimmed chart. The empty message appears only when not
        // loading.
        if (loading) ChartMessage("Loading…") else if (isEmpty) ChartMessage("No history in this range")
    }
}

/**
 * Shows on/off history as a step line, placing spans by timestamp between rangeStart and rangeEnd
 * rather than by sample index. It has no scrubbing or tooltip.
 */
@Composable
fun SwitchHistoryChart(
    points: List<SeriesPoint>?,
    rangeStart: Double,
    rangeEnd: Double,
    loading: Boolean,
    modifier: Modifier = Modifier,
) {
    val measurer = rememberTextMeasurer(cacheSize = 4)
    Box(
        modifier
            .fillMaxWidth()
            .height(SwitchHeight)
            .semantics { contentDescription = "Switch history chart" },
    ) {
        when {
            // A loading message appears only when there are no points; with points present,
            // loading just dims the chart.
            points == null || points.isEmpty() -> if (!loading) ChartMessage("No history in this range") else ChartMessage("Loading…")
            else -> {
                // Recomputed only when the points or either range bound change.
                val spans = remember(points, rangeStart, rangeEnd) { ChartMath.switchSpans(points, rangeStart, rangeEnd) }
                Spacer(
                    Modifier
                        .matchParentSize()
                        .alpha(if (loading) 0.35f else 1f)
                        .drawWithCache {
                            val plot = ChartMath.plot(size.width, size.height, ChartMath.SWITCH_PADS.toPx(density = this))
                            val top = plot.top
                            val bottom = plot.bottom
                            // Step line: high while the switch is on, low while off.
                            val steps = Path().apply {
                                // Each span adds a flat run at the top when on or at the bottom
                                // when off. The lineTo to the next span's start at the other level
                                // draws the vertical edge. For off 0–10 then on 10–20, the path
                                // goes (x0,bottom) → (x10,bottom) → (x10,top) → (x20,top).
                                spans.forEachIndexed { index, span ->
                                    if (index == 0) moveTo(ChartMath.xOfTime(plot, span.startTs, rangeStart, rangeEnd), if (span.on) top else bottom) else lineTo(ChartMath.xOfTime(plot, span.startTs, rangeStart, rangeEnd), if (span.on) top else bottom)
                                    lineTo(ChartMath.xOfTime(plot, span.endTs, rangeStart, rangeEnd), if (span.on) top else bottom)
                                }
                            }
                            val onLabel = measurer.measure("ON", RgType.monoAxis.copy(color = RgColors.ink3, letterSpacing = 0.em))
                            val offLabel = measurer.measure("OFF", RgType.monoAxis.copy(color = RgColors.ink3, letterSpacing = 0.em))
                            val hairline = 1.dp.toPx()
                            val stepStroke = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                            val labelInset = 2.dp.toPx()
                            val labelGap = 4.dp.toPx()
                            onDrawBehind {
                                // On-spans get a light background band, and max(0f, …) keeps the
                                // rectangle width from going negative if x2 falls left of x1.
                                val fill = spans.filter { it.on }
                                fill.forEach { span ->
                                    val x1 = ChartMath.xOfTime(plot, span.startTs, rangeStart, rangeEnd)
                                    val x2 = ChartMath.xOfTime(plot, span.endTs, rangeStart, rangeEnd)
                                    drawRect(RgColors.veg.copy(alpha = 0.12f), Offset(x1, top), Size(max(0f, x2 - x1), plot.height))
                                }
                                // Top and bottom rails mark the two switch levels, with the bottom
                                // rail slightly stronger.
                                drawLine(RgColors.hairlineBase.copy(alpha = 0.06f), Offset(plot.left, top), Offset(plot.right, top), hairline)
                                drawLine(RgColors.hairlineBase.copy(alpha = 0.10f), Offset(plot.left, bottom), Offset(plot.right, bottom), hairline)
                                drawPath(steps, RgColors.veg, style = stepStroke)
                                // Labels hug the canvas's left edge, with baselines labelGap below
                                // each rail: ON falls inside the plot and OFF falls below it.
                                drawLabel(onLabel, labelInset, top + labelGap)
                                drawLabel(offLabel, labelInset, bottom + labelGap)
                            }
                        },
                )
            }
        }
    }
}

/**
 * Draws one filled band per visible series stacked from zero, plus a total line. While scrubbing
 * it reports the sample index, or null, through onScrub.
 */
@Composable
fun PowerStackChart(
    data: PowerChartData?,
    loading: Boolean,
    modifier: Modifier = Modifier,
    onScrub: ((Int?) -> Unit)? = null,
) {
    val measurer = rememberTextMeasurer(cacheSize = 16)
    val scrub = rememberScrubState(data)
    // Timestamp count sets the column count for stacking, band paths, the total line and the
    // cursor.
    val sampleCount = data?.timestamps?.size ?: 0
    // Computed outside the Box so the index can be reported even though the cursor layers are
    // composed conditionally. It is null while loading or empty.
    val index = if (data == null || data.isEmpty || loading) null else scrub.x?.let { ChartMath.sampleIndex(it, scrub.width.toFloat(), sampleCount) }
    // The effect is keyed only on index, and rememberUpdatedState lets it call the latest callback
    // without restarting when a new lambda is passed. It also fires once with the initial index.
    val currentOnScrub by rememberUpdatedState(onScrub)
    LaunchedEffect(index) { currentOnScrub?.invoke(index) }

    Box(
        modifier
            .fillMaxWidth()
            .height(PowerHeight)
            .semantics { contentDescription = "Power usage chart" },
    ) {
        if (data != null && !data.isEmpty) {
            // stack gives each series lower and upper values per column, read below with
            // sampleCount indices.
            val stacks = remember(data) { ChartMath.stack(data.series, sampleCount) }
            Spacer(
                Modifier
                    .matchParentSize()
                    .alpha(if (loading) 0.35f else 1f)
                    .drawWithCache {
                        val plot = ChartMath.plot(size.width, size.height, ChartMath.POWER_PADS.toPx(density = this))
                        val maxKw = data.yMax
                        // Hidden stacks are skipped. Each band traces the upper edge left to
                        // right, then the lower edge right to left, and closes; for three columns
                        // the path runs u0, u1, u2, l2, l1, l0.
                        val bands = stacks.filter { it.visible }.map { stack ->
                            val path = Path()
                            repeat(sampleCount) { column ->
                                val x = plot.xOfIndex(column, sampleCount)
                                val y = plot.yOf(stack.upper[column].toDouble(), 0.0, maxKw)
                                if (column == 0) path.moveTo(x, y) else path.lineTo(x, y)
                            }
                            for (column in sampleCount - 1 downTo 0) {
                                path.lineTo(plot.xOfIndex(column, sampleCount), plot.yOf(stack.lower[column].toDouble(), 0.0, maxKw))
                            }
                            path.close()
                            // The stored colour is widened to Long for Compose's packed-ARGB Color
                            // constructor.
                            path to Color(stack.color.toLong())
                        }
                        val total = Path().apply {
                            repeat(sampleCount) { column ->
                                val x = plot.xOfIndex(column, sampleCount)
                                // data.totals is indexed per column, so it needs at least
                                // sampleCount entries.
                                val y = plot.yOf(data.totals[column].toDouble(), 0.0, maxKw)
                                if (column == 0) moveTo(x, y) else lineTo(x, y)
                            }
                        }
                        // Row 0 is drawn at the top, which maps to maxKw, so the label list must
                        // run from the highest value down to zero.
                        val yLabels = ChartMath.powerAxisLabels(maxKw).map { measurer.measure(it, AxisStyle) }
                        val timeLabels = ChartMath.timeAxisLabels(data.hours).map { measurer.measure(it, RgType.monoAxis.copy(letterSpacing = 0.10.em)) }
                        val hairline = Stroke(width = 0.5.dp.toPx())
                        val totalStroke = Stroke(width = 1.dp.toPx(), join = StrokeJoin.Round)
                        val axisGap = 6.dp.toPx()
                        val labelNudge = 3.dp.toPx()

                        onDrawBehind {
                            drawGrid(plot, 4)
                            // Bands are filled at 82% alpha, then outlined with a thin stroke to
                            // separate neighbours of similar colour.
                            bands.forEach { (path, color) ->
                                drawPath(path, color, alpha = 0.82f)
                                drawPath(path, color, alpha = 0.9f, style = hairline)
                            }
                            drawPath(total, RgColors.ink2, alpha = 0.55f, style = totalStroke)
                            yLabels.forEachIndexed { row, layout ->
                                val y = plot.top + plot.height / 4f * row + labelNudge
                                drawLabel(layout, plot.left - axisGap - layout.size.width, y)
                            }
                            timeLabels.forEachIndexed { col, layout ->
                                val x = plot.left + plot.width / (timeLabels.size - 1) * col - layout.size.width / 2f
                                drawLabel(layout, x, size.height - axisGap)
                            }
                        }
                    },
            )
            if (!loading) {
                ScrubSurface(scrub)
                if (index != null) {
                    Canvas(Modifier.matchParentSize()) {
                        val plot = ChartMath.plot(size.width, size.height, ChartMath.POWER_PADS.toPx(density = this))
                        // Only a vertical cursor is drawn here; values appear in the tooltip.
                        drawCursor(plot.xOfIndex(index, sampleCount), plot)
                    }
                    val tooltip = ChartMath.powerTip(data, index)
                    ChartTooltip(scrub.x ?: 0f, scrub.width) {
                        TipTime(tooltip.time)
                        // Rows without a colour get no swatch.
                        tooltip.rows.forEach { row -> TipRowLine(row.label, row.value, row.color?.let { Color(it.toLong()) }) }
                        // Total and cost sit below divider lines in fixed colours and weights.
                        TipFooterLine(tooltip.total.label, tooltip.total.value, RgColors.ink, FontWeight.W600)
                        TipFooterLine(tooltip.cost.label, tooltip.cost.value, RgColors.amber, FontWeight.W500)
                    }
                }
            }
        }
        if (loading) ChartMessage("Loading…") else if (data == null || data.isEmpty) ChartMessage("No power draw in this range")
    }
}

/**
 * Pads hold dp amounts as floats; each side is converted to pixels and returned as a new Pads.
 */
private fun ChartMath.Pads.toPx(density: Density): ChartMath.Pads = with(density) {
    ChartMath.Pads(left.dp.toPx(), right.dp.toPx(), top.dp.toPx(), bottom.dp.toPx())
}

/**
 * Returns nothing for fewer than two values. Each segment's x uses its column within the whole
 * list, so runs separated by gaps keep their true horizontal positions. minY records the segment's
 * highest point (smallest y) for the gradient start.
 */
private fun linePaths(values: List<Double?>, plot: ChartMath.Plot, lo: Double, hi: Double): List<LineSegment> {
    if (values.size < 2) return emptyList()
    return ChartMath.segments(values).map { points ->
        val line = Path()
        val fill = Path()
        var minY = plot.bottom
        points.forEachIndexed { index, (column, value) ->
            val x = plot.xOfIndex(column, values.size)
            val y = plot.yOf(value, lo, hi)
            minY = min(minY, y)
            // The fill starts on the plot bottom under the first point, follows the line, then
            // drops back to the bottom under the last point and closes into an area.
            if (index == 0) {
                line.moveTo(x, y)
                fill.moveTo(x, plot.bottom)
            } else {
                line.lineTo(x, y)
            }
            fill.lineTo(x, y)
        }
        fill.lineTo(plot.xOfIndex(points.last().first, values.size), plot.bottom)
        fill.close()
        LineSegment(line, fill, minY)
    }
}

/**
 * endY is kept at least 1 px below startY, so a segment lying on the bottom still gets a valid
 * gradient.
 */
private fun verticalFade(color: Color, topAlpha: Float, startY: Float, endY: Float): Brush =
    Brush.verticalGradient(
        listOf(color.copy(alpha = topAlpha), color.copy(alpha = 0f)),
        startY = startY,
        endY = max(endY, startY + 1f),
    )

/**
 * n divisions draw n + 1 lines, including both the top and bottom edges.
 */
private fun DrawScope.drawGrid(plot: ChartMath.Plot, lines: Int) {
    val hairline = 1.dp.toPx()
    repeat(lines + 1) { row ->
        val y = plot.top + plot.height / lines * row
        drawLine(RgColors.chartGrid, Offset(plot.left, y), Offset(plot.right, y), hairline)
    }
}

private fun DrawScope.drawCursor(x: Float, plot: ChartMath.Plot) {
    drawLine(RgColors.ink.copy(alpha = 0.45f), Offset(x, plot.top), Offset(x, plot.bottom), 1.dp.toPx())
}

/**
 * Callers pass a baseline y; subtracting firstBaseline turns it into the text's top-left.
 */
private fun DrawScope.drawLabel(layout: TextLayoutResult, x: Float, baseline: Float) {
    drawText(layout, topLeft = Offset(x, baseline - layout.firstBaseline))
}

@Composable
private fun BoxScope.ChartMessage(text: String) {
    Text(
        text,
        color = RgColors.ink3,
        style = RgType.monoNote.copy(letterSpacing = 0.em, textAlign = TextAlign.Center),
        modifier = Modifier.align(Alignment.Center).padding(horizontal = 4.dp, vertical = 18.dp),
    )
}

// The scrub position is cleared whenever the key changes.
@Composable
private fun rememberScrubState(data: Any?): ScrubState {
    // Remembered without a key, so one instance lives for the chart's lifetime and keeps its
    // measured width across data changes.
    val state = remember { ScrubState() }
    LaunchedEffect(data) { state.x = null }
    return state
}

@Composable
private fun BoxScope.ScrubSurface(state: ScrubState) {
    Spacer(
        Modifier
            .matchParentSize()
            .onSizeChanged { state.width = it.width }
            .pointerInput(state) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    state.x = down.position.x
                    do {
                        val event = awaitPointerEvent()
                        event.changes.forEach { change ->
                            state.x = change.position.x
                            change.consume()
                        }
                    } while (event.changes.any { it.pressed })
                }
            },
    )
}

@Composable
private fun ChartTooltip(x: Float, width: Int, content: @Composable () -> Unit) {
    Column(
        Modifier
            .layout { measurable, constraints ->
                val relaxed = constraints.copy(minWidth = 0, minHeight = 0)
                val placeable = measurable.measure(relaxed)
                val left = ChartMath.tooltipLeft(x, placeable.width.toFloat(), width.toFloat(), 12.dp.toPx())
                layout(placeable.width, placeable.height) {
                    placeable.place(left.roundToInt(), 4.dp.roundToPx())
                }
            }
            .widthIn(min = 118.dp)
            .background(RgColors.elev, TipShape)
            .border(1.dp, RgColors.hairlineStrong, TipShape)
            .padding(horizontal = 9.dp, vertical = 7.dp),
        Arrangement.Top,
        Alignment.Start,
    ) { content() }
}

@Composable
private fun TipTime(time: String) {
    Text(
        time,
        color = RgColors.ink3,
        style = TipText.copy(letterSpacing = 0.04.em),
        modifier = Modifier.padding(bottom = 4.dp),
    )
}

@Composable
private fun TipRowLine(label: String, value: String, color: Color?) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            if (color != null) {
                Spacer(Modifier.size(8.dp).drawBehind { drawRoundRect(color, cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx())) })
                Spacer(Modifier.width(5.dp))
            }
            Text(label, color = RgColors.ink2, style = TipText)
        }
        Spacer(Modifier.width(10.dp))
        Text(value, color = RgColors.ink, style = TipText)
    }
}

@Composable
private fun TipFooterLine(label: String, value: String, color: Color, weight: FontWeight) {
    Column(Modifier.fillMaxWidth().padding(top = 4.dp)) {
        Spacer(Modifier.fillMaxWidth().height(1.dp).background(RgColors.hairline))
        Row(
            Modifier.fillMaxWidth().padding(top = 3.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(label, color = color, style = TipText.copy(fontWeight = weight))
            Spacer(Modifier.width(10.dp))
            Text(value, color = color, style = TipText.copy(fontWeight = weight))
        }
    }
}
