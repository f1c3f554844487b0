package com.calrenia.app.ui.grow

import com.calrenia.app.ui.grow.charts.ClimateChartData
import com.calrenia.app.ui.grow.charts.PowerChartData

/**
 * Defaults describe the screen before anything loads: charts, accuracy and cost are null, and
 * indicators use the known list with indicatorsFromServer false.
 */
data class GrowUiState(
    val stage: TentId = TentId.Veg,
    // Climate history
    val climateRange: ChartRange = ChartRange.H24,
    val climateChart: ClimateChartData? = null,
    val climateLoading: Boolean = false,
    val accuracy: Int? = null,
    // Power history
    val powerRange: ChartRange = ChartRange.H24,
    val powerChart: PowerChartData? = null,
    val powerLoading: Boolean = false,
    val windowCost: Double? = null,
    // Keys of the collapsible cards that are currently collapsed.
    val collapsed: Set<String> = DEFAULT_COLLAPSED,
    // Per-switch change histories, keyed by history type.
    val switchHistories: Map<String, SwitchHistoryView> = emptyMap(),
    // Local mute duration override; null = no override.
    val muteDurationOverride: Double? = null,
    val muteDurationOverrideAt: Long = 0L,
    // Gauge configs, seeded with the known indicators until server ones arrive.
    val indicators: List<IndicatorConfig> = GrowConfig.KNOWN_INDICATORS,
    val indicatorsFromServer: Boolean = false,
    val message: String? = null
) {
    companion object {
        // Collapsible-card keys.
        const val KEY_IR = "ir"
        /**
         * Key strings must stay distinct, since collapsed holds them as plain strings.
         */
        const val KEY_DEEPRED = "dr"
        const val KEY_SIDE_LIGHTS = "sl"
        const val KEY_POWER_GRAPH = "powerGraph"
        /**
         * Every collapsible card starts collapsed, so each stays closed until its key is removed
         * from collapsed.
         */
        val DEFAULT_COLLAPSED: Set<String> = setOf(KEY_IR, KEY_DEEPRED, KEY_SIDE_LIGHTS, KEY_POWER_GRAPH)
    }
}
