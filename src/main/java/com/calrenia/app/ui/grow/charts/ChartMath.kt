package com.calrenia.app.ui.grow.charts

import com.calrenia.app.ui.grow.GrowFormat
import kotlin.math.abs

/**
 * Pure chart geometry + value math over already-sliced data arrays.
 */
object ChartMath {
    // Defaults.
    val CLIMATE_PADS = Pads(36f, 40f, 14f, 24f)
    val POWER_PADS = Pads(42f, 14f, 12f, 22f)
    val SWITCH_PADS = Pads(30f, 14f, 14f, 18f)

    // Axis domains
    const val TEMP_AXIS_DECIMAL_SPAN = 5.0 // < 5 deg C span -> 1 decimal
    const val RH_MIN = 0.0
    const val RH_MAX = 100.0
    const val VPD_MIN = 0.0
    const val VPD_MAX = 2.4
    const val CLIMATE_GRID_LINES = 3
    const val POWER_GRID_LINES = 4

    // -------------------------------------------------------------- Geometry
    fun plot(width: Float, height: Float, pads: Pads): Plot {
        val w = (width - pads.left - pads.right).coerceAtLeast(0f)
        val h = (height - pads.top - pads.bottom).coerceAtLeast(0f)
        return Plot(pads.left, pads.top, w, h)
    }

    data class Pads(val left: Float, val right: Float, val top: Float, val bottom: Float)

    data class Plot(val left: Float, val top: Float, val width: Float, val height: Float) {
        val right: Float get() = left + width
        val bottom: Float get() = top + height
        fun xOfIndex(index: Int, count: Int): Float =
            if (count <= 1) left else left + width * index / (count - 1)
        /** y for a value on an arbitrary linear domain [lo,hi] (0 = top). */
        fun yOf(value: Double, lo: Double, hi: Double): Float {
            // A zero-width domain is treated as span 1, so every value maps to a finite y.
            val span = if (hi - lo == 0.0) 1.0 else (hi - lo)
            // The y axis is inverted so lo sits at the bottom. Example: top 10, height 100, domain
            // 0..100, value 25 gives y=85.
            return (top + height - ((value - lo) / span) * height).toFloat()
        }
    }

    // -------------------------------------------------------------- Axes
    fun tempRange(values: List<Double?>): Pair<Double, Double> {
        val v = values.filterNotNull().filter { it.isFinite() }
        // Having no finite temperatures falls back to a fixed 20..30 range.
        if (v.isEmpty()) return Pair(20.0, 30.0)
        // A 1 degree margin keeps the extremes off the plot edges.
        val min = v.min() - 1.0
        val max = v.max() + 1.0
        return Pair(min, max)
    }

    fun axisValues(top: Double, bottom: Double, count: Int = 5): List<Double> {
        val out = ArrayList<Double>(count)
        // Values run evenly from top down to bottom. Example: top 30, bottom 20 gives 30, 27.5,
        // 25, 22.5, 20.
        for (i in 0 until count) out.add(top - ((top - bottom) / (count - 1)) * i)
        return out
    }

    fun tempAxisLabels(range: Pair<Double, Double>): List<String> {
        // range.second is passed as top so the labels read high to low, matching y growing
        // downward.
        val v = axisValues(range.second, range.first)
        var dec = if (abs(range.second - range.first) < TEMP_AXIS_DECIMAL_SPAN) 1 else 0
        var labels = v.map { GrowFormat.fixed(it, dec) + "°" }
        // Coarse span can round to identical labels; bump decimals until unique (max 2).
        while (labels.toSet().size < labels.size && dec < 2) {
            dec++
            labels = v.map { GrowFormat.fixed(it, dec) + "°" }
        }
        return labels
    }

    fun vpdAxisLabels(): List<String> =
        axisValues(VPD_MAX, VPD_MIN).map { GrowFormat.fixed(it, 1) }

    /** Time axis labels for `axisHours` hours, one per segment boundary. */
    fun timeAxisLabels(axisHours: Int, segments: Int = 6): List<String> =
        (0..segments).map { i -> GrowFormat.axisLabel(i, segments, axisHours) }

    // -------------------------------------------------------------- Segmentation
    /**
     * Split a per-sample series into contiguous runs of finite values, with the
     * ORIGINAL SAMPLE INDEX kept on every point so the line x-position uses the
     * sample's true slot, not its position inside the run. A null/NaN gap ends
     * the run; dropping gaps would draw a false connecting segment. Returns
     * list of runs, each a list of (sampleIndex, value).
     */
    fun segments(values: List<Double?>): List<List<Pair<Int, Double>>> {
        val runs = ArrayList<List<Pair<Int, Double>>>()
        var cur = ArrayList<Pair<Int, Double>>()
        values.forEachIndexed { i, v ->
            if (v != null && v.isFinite()) {
                cur.add(Pair(i, v))
            } else {
                if (cur.isNotEmpty()) runs.add(cur)
                // Each run starts a new list so a run already stored is never appended to.
                cur = ArrayList()
            }
        }
        if (cur.isNotEmpty()) runs.add(cur)
        return runs
    }

    // -------------------------------------------------------------- Climate values
    fun climateIsEmpty(data: ClimateChartData): Boolean =
        listOf(data.temp, data.rh, data.vpd, data.target).all { s ->
            s.none { it.value != null && it.value.isFinite() }
        }

    data class ClimateTip(val time: String, val rows: List<TipRow>)

    /**
     * Build the tooltip lines at a sampleIndex. All three always present;
     * "—" for a missing or non-finite value.
     */
    fun climateTip(
        data: ClimateChartData,
        index: Int,
        clock: (Double) -> String = { ts -> GrowFormat.clockTime(ts) },
    ): ClimateTip {
        val t = data.temp.getOrNull(index)?.value?.takeIf { it.isFinite() }
        val r = data.rh.getOrNull(index)?.value?.takeIf { it.isFinite() }
        val v = data.vpd.getOrNull(index)?.value?.takeIf { it.isFinite() }
        // The time comes from temp, then vpd, then startTs. RH timestamps are never consulted.
        val tsForTime = data.temp.getOrNull(index)?.ts ?: data.vpd.getOrNull(index)?.ts ?: data.startTs
        return ClimateTip(
            time = clock(tsForTime),
            rows = listOf(
                TipRow("Temp", if (t != null) GrowFormat.fixed(t, 1) + " °C" else "—"),
                TipRow("RH", if (r != null) GrowFormat.fixed(r, 0) + " %" else "—"),
                TipRow("VPD", if (v != null) GrowFormat.fixed(v, 2) + " kPa" else "—"),
            ),
        )
    }

    /** Pointer x -> sampleIndex: round((x/width)*(count-1)), clamp to [0, count-1].
     *  Uses JS round-half-up so a .5 position rounds UP. */
    fun sampleIndex(x: Float, width: Float, count: Int): Int {
        // This guard prevents division by zero when the width is not positive or there is only one
        // sample.
        if (count <= 1 || width <= 0f) return 0
        val ratio = (x / width).coerceIn(0f, 1f)
        // Example: x=50, width=100, count=4 gives ratio 0.5, times 3 is 1.5, which rounds to index
        // 2.
        return GrowFormat.jsRound(ratio.toDouble() * (count - 1)).toInt().coerceIn(0, count - 1)
    }

    // -------------------------------------------------------------- Power stack
    fun powerAxisLabels(yMax: Double, lines: Int = 4): List<String> =
        (0..lines).map { i -> GrowFormat.jsRound(yMax - (yMax / lines) * i).toString() }

    data class StackBand(
        val name: String,
        val color: Long,
        val lower: List<Double>,
        val upper: List<Double>,
        val visible: Boolean,
    )

    /** Cumulative stacked output bands in series order, bottom-up. */
    fun stack(series: List<PowerSeries>, count: Int): List<StackBand> {
        val running = DoubleArray(count)
        val bands = ArrayList<StackBand>(series.size)
        for (s in series) {
            // The lower edge is a snapshot of the running totals taken before this series is
            // added. The running array is mutated afterwards.
            val lower = running.toList()
            val upper = ArrayList<Double>(count)
            for (i in 0 until count) {
                // A missing value adds 0, so a short series still stacks. Example: [2,3] then [1]
                // gives bands 0..2, 0..3 and 2..3, 3..3.
                upper.add(running[i] + (s.values.getOrNull(i) ?: 0.0))
            }
            for (i in 0 until count) running[i] = upper[i]
            // A series with no positive value still advances the stack, with upper equal to lower,
            // but is flagged invisible.
            bands.add(StackBand(s.name, s.color, lower, upper, visible = s.values.any { it > 0.0 }))
        }
        return bands
    }

    data class TipRow(val label: String, val value: String, val color: Long? = null)

    data class PowerTip(
        val time: String,
        val rows: List<TipRow>,
        val total: TipRow,
        val cost: TipRow,
    )

    /**
     * Build the stack tooltip lines. Active (>0.05 W) devices are listed,
     * highest output first; idle devices are omitted, but an all-idle stack
     * still lists one explicit 'idle' row so the tooltip never goes empty.
     */
    fun powerTip(
        data: PowerChartData,
        index: Int,
        clock: (Double) -> String = { ts -> GrowFormat.clockTime(ts) },
    ): PowerTip {
        // Devices at or below 0.05 W are left out of the rows even though the total still includes
        // them.
        val rows = data.series.map { s -> Triple(s.name, s.color, s.values.getOrNull(index) ?: 0.0) }
            .filter { it.third > 0.05 }
            .sortedByDescending { it.third }
            .map { (name, color, w) ->
                TipRow(name, GrowFormat.fixed(w, 0) + "W", color = color)
            }
        val total = data.totals.getOrNull(index) ?: 0.0
        val costH = data.costPerHour.getOrNull(index) ?: 0.0
        val time = clock(data.timestamps.getOrNull(index) ?: 0.0)
        return PowerTip(
            time = time,
            rows = rows.ifEmpty { listOf(TipRow("idle", "0W")) },
            total = TipRow("Total", GrowFormat.fixed(total, 0) + "W"),
            cost = TipRow("≈ cost", GrowFormat.fixed(costH, 2) + " €/h"),
        )
    }

    // -------------------------------------------------------------- Switch spans
    data class SwitchSpan(val startTs: Double, val endTs: Double, val on: Boolean)

    /** On/Off spans across the WHOLE axis window: the last switch frame at/before
     *  startTs carries into the window (on > 0.5 = On). */
    fun switchSpans(points: List<SeriesPoint>, startTs: Double, endTs: Double): List<SwitchSpan> {
        if (points.isEmpty()) return emptyList()
        val sorted = points.sortedBy { it.ts }
        /**
         * With no frame at or before startTs, the earliest frame's state also covers the stretch
         * from startTs to its own ts; a null value counts as Off.
         */
        var current = (sorted[0].value ?: 0.0) > 0.5
        val inWindow = ArrayList<SeriesPoint>()
        for (p in sorted) {
            // Frames at or before startTs only update the carried state, with later ones
            // overwriting earlier ones. Only frames after startTs become span boundaries.
            if (p.ts <= startTs) current = (p.value ?: 0.0) > 0.5 else inWindow.add(p)
        }
        val spans = ArrayList<SwitchSpan>()
        var cursor = startTs
        for (p in inWindow) {
            spans.add(SwitchSpan(cursor, p.ts, current))
            cursor = p.ts
            current = (p.value ?: 0.0) > 0.5
        }
        /**
         * The last span always closes at endTs, so any non-empty input gives at least one span.
         * Example: On at 5, Off at 12 in window 10..20 gives [10,12,On] and [12,20,Off].
         */
        spans.add(SwitchSpan(cursor, endTs, current))
        return spans
    }

    /** x position for a timestamp on the shared axis domain. */
    fun xOfTime(plot: Plot, ts: Double, startTs: Double, endTs: Double): Float {
        val span = (endTs - startTs).let { if (it == 0.0) 1.0 else it }
        // Timestamps outside the window are pinned to the plot edges.
        val ratio = ((ts - startTs) / span).coerceIn(0.0, 1.0)
        return plot.left + ratio.toFloat() * plot.width
    }

    // -------------------------------------------------------------- Tooltip placement
    /** Right of x by gap if it fits, else left of x; never below 0. */
    fun tooltipLeft(x: Float, tipWidth: Float, containerWidth: Float, gap: Float = 12f): Float {
        var left = x + gap
        if (left > containerWidth - tipWidth) left = x - tipWidth - gap
        // The 0 floor applies last, so it wins even when the tooltip then overflows on the right.
        if (left < 0f) left = 0f
        return left
    }
}
