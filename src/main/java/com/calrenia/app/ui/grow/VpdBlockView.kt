package com.calrenia.app.ui.grow

/** VPD panel model for one tent. */
data class VpdBlockView(
    val tent: TentId,
    val title: String,
    val sub: String,
    val automation: ToggleView?,
    val dimmed: Boolean,
    val steppers: List<StepperView>,
    val climateStatus: ClimateStatusView?,
    val statusAfterIndex: Int,
    val activeText: String,
)
