/*
 * Turns entity history into chart series and summary figures. Each history is step-resampled onto
 * evenly spaced instants, and a sample holds the last value seen at or before it. climate builds
 * temperature, humidity, VPD and target series, plus the share of time VPD stayed near its target.
 * power builds per-device wattage series, their per-sample total, and cost from a price history or
 * a fallback price.
 */
package com.calrenia.app.ui.grow

import com.calrenia.app.data.HistoryPoint
import com.calrenia.app.ui.grow.charts.ClimateChartData
import com.calrenia.app.ui.grow.charts.PowerChartData
import com.calrenia.app.ui.grow.charts.PowerSeries
import com.calrenia.app.ui.grow.charts.SeriesPoint
import kotlin.math.abs

/** Chart math over entity history data. */
object GrowCharts {

  /**
   * Uses the numeric value when present and otherwise parses the state text.
   */
  fun valueOf(point: HistoryPoint): Double? =
    point.value ?: EffectiveState.parseFloat(point.state)

  /**
   * Both ends are included, so start 0, end 10 and n 3 give 0, 5 and 10.
   */
  fun sampleTimes(startSec: Double, endSec: Double, n: Int): List<Double> =
    if (n <= 1) listOf(endSec)
    else List(n) { i -> startSec + (endSec - startSec) * (i.toDouble() / (n - 1)) }

  /** Step-resample a history series onto [n] evenly spaced instants in [startSec, endSec]. */
  fun resample(points: List<HistoryPoint>?, startSec: Double, endSec: Double, n: Int): List<Double?>? {
    if (points.isNullOrEmpty()) return null
    // Sample times ascend, so one forward pass with a shared cursor serves every sample after
    // sorting.
    val sorted = points.sortedBy { it.ts }
    var i = 0
    var last: Double? = null
    // Samples before the first point stay null; with points at 2 and 7, samples 0, 5 and 10 give
    // null, the value at 2, and the value at 7.
    return sampleTimes(startSec, endSec, n).map { t ->
      while (i < sorted.size && sorted[i].ts <= t) {
        last = valueOf(sorted[i]); i++
      }
      last
    }
  }

  /** % of time in [startSec, endSec] where vpd is within ±tolerance of target. Null if no valid time span. */
  fun timeWithinTarget(
    vpd: List<HistoryPoint>?,
    target: List<HistoryPoint>?,
    startSec: Double,
    endSec: Double,
    tolerance: Double = GrowModel.ACCURACY_TOLERANCE,
  ): Int? {
    val vp = (vpd ?: emptyList()).sortedBy { it.ts }
    val tg = (target ?: emptyList()).sortedBy { it.ts }
    // The window ends plus every change inside it, deduplicated and sorted, so both VPD and target
    // are constant between neighbouring breakpoints.
    val breakpoints = (listOf(startSec, endSec) + vp.map { it.ts } + tg.map { it.ts })
      .filter { it in startSec..endSec }
      .toSortedSet().toList()
    var good = 0.0
    var total = 0.0
    var vi = 0
    var ti = 0
    var vnow: Double? = null
    var tnow: Double? = null
    for (k in 0 until breakpoints.size - 1) {
      val a = breakpoints[k]
      val dur = breakpoints[k + 1] - a
      // Moves each cursor to the value in force at the span start.
      while (vi < vp.size && vp[vi].ts <= a) { vnow = valueOf(vp[vi]); vi++ }
      while (ti < tg.size && tg[ti].ts <= a) { tnow = valueOf(tg[ti]); ti++ }
      val v = vnow; val t = tnow
      // Such spans count toward neither the good time nor the total.
      if (v == null || t == null || !v.isFinite() || !t.isFinite() || t <= 0) continue
      total += dur
      // The epsilon keeps a difference exactly at the tolerance from being lost to float rounding.
      if (abs(v - t) <= tolerance + 1e-9) good += dur
    }
    // For example, 30 good seconds out of 40 counted gives 75.
    return if (total > 0) GrowFormat.jsRound(100 * good / total).toInt() else null
  }

  private fun toSeries(times: List<Double>, values: List<Double?>?) =
    times.mapIndexed { i, t -> SeriesPoint(t, values?.getOrNull(i)) }

  fun climate(
    history: Map<String, List<HistoryPoint>>,
    tent: TentConfig,
    startMs: Long,
    endMs: Long,
    hours: Int,
    n: Int = GrowModel.CLIMATE_SAMPLES,
  ): Pair<ClimateChartData, Int?> {
    // Converts to seconds so the values compare with point timestamps.
    val s = startMs / 1000.0
    val e = endMs / 1000.0

    fun series(key: String) =
      toSeries(sampleTimes(s, e, n), resample(history[key], s, e, n))

    val data = ClimateChartData(
      temp = series(tent.temp),
      rh = series(tent.rh),
      vpd = series(tent.vpd),
      target = series(tent.activeTarget),
      startTs = s,
      endTs = e,
      bandMin = tent.bandMin,
      bandMax = tent.bandMax,
      hours = hours,
    )
    // Uses the raw histories rather than the resampled series, so short excursions still count.
    val time = timeWithinTarget(history[tent.vpd], history[tent.activeTarget], s, e)
    return data to time
  }

  data class PowerResult(val chart: PowerChartData, val totalCost: Double)

  fun power(
    history: Map<String, List<HistoryPoint>>,
    eff: EffectiveState,
    startMs: Long,
    endMs: Long,
    range: ChartRange,
  ): PowerResult {
    val n = range.powerSamples
    val s = startMs / 1000.0
    val e = endMs / 1000.0
    val times = sampleTimes(s, e, n)

    val devices = GrowConfig.POWER_DEVICES.map { dev ->
      val res = resample(history[dev.entity], s, e, n)
      // Gaps before the first point, NaN values and negative readings all become 0.
      val vals = if (res != null) res.map { it?.takeIf { v -> !v.isNaN() && v >= 0 } ?: 0.0 }
      else {
        // No history: hold the current reading flat across the range
        val current = eff.numS(dev.entity).let { v -> if (v == null || v.isNaN() || v < 0) 0.0 else v }
        List(n) { current }
      }
      PowerSeries(dev.name, dev.color, vals)
    }

    /**
     * Each device series has n entries, so index i lines up across devices.
     */
    val totalWatts = MutableList(n) { i -> devices.sumOf { it.values[i] } }
    val fallbackPrice = GrowModel.price(eff)
    val prices = (resample(history["sensor.strom_effective_price"], s, e, n)
      ?: List(n) { fallbackPrice })
      .map { it?.takeIf { v -> !v.isNaN() } ?: fallbackPrice }
    /**
     * Each sample stands for hours divided by n; for example, 24 h over 48 samples gives 0.5 h.
     */
    val dtH = range.hours.toDouble() / n
    /**
     * Kilowatts times price gives a rate per hour: 2000 W at 0.3 gives 0.6, which adds 0.3 over a
     * 0.5 h slice.
     */
    val costPerSlice = List(n) { i -> (totalWatts[i] / 1000) * prices[i] }
    val totalCost = costPerSlice.sumOf { it * dtH }

    return PowerResult(
      PowerChartData(times, devices, totalWatts, costPerSlice, range.hours),
      totalCost,
    )
  }

  /** State intervals → on/off step points for a switch entity. */
  fun switchPoints(points: List<HistoryPoint>?): List<SeriesPoint> =
    (points ?: emptyList()).mapNotNull { p ->
      when (p.state) {
        "on" -> SeriesPoint(p.ts, 1.0)
        "off" -> SeriesPoint(p.ts, 0.0)
        else -> null
      }
    }.sortedBy { it.ts }
}
