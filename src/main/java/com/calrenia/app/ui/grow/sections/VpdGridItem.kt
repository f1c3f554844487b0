package com.calrenia.app.ui.grow.sections

import com.calrenia.app.ui.grow.ClimateStatusView
import com.calrenia.app.ui.grow.StepperView

/**
 * What occupies a card in the VPD grid.
 *
 * - A [Status] card shows a [ClimateStatusView].
 * - A [Stepper] card shows a [StepperView].
 */
internal sealed interface VpdGridItem {
    data class Status(val view: ClimateStatusView) : VpdGridItem

    /**
     * Data classes, so items with equal views and prefix compare equal.
     */
    data class Stepper(
        val view: StepperView,
        /**
         * Test-tag prefix for the stepper's elements; may be `null`.
         */
        val testTagPrefix: String?,
    ) : VpdGridItem
}
