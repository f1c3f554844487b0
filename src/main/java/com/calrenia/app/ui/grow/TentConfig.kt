/*
 * Bundles one tent's readings, times, targets and status as strings, along with numeric band
 * bounds and a list of stepper settings.
 */
package com.calrenia.app.ui.grow

/**
 * Only vpdEnabled may be null; every other field is required.
 */
data class TentConfig(
    val id: TentId,
    val temp: String,
    val rh: String,
    val vpd: String,
    val light: String,
    val power: String,
    val onTime: String,
    val offTime: String,
    val targetDay: String,
    val targetNight: String,
    val activeTarget: String,
    val vpdEnabled: String?,
    val climateStatus: String,
    val bandMin: Double,
    val bandMax: Double,
    val bandMid: Double,
    val stageLabel: String,
    val vpdSteppers: List<StepperConfig>,
)
