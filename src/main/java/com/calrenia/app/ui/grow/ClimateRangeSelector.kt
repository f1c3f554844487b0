package com.calrenia.app.ui.grow

/**
 * Usable wherever a (ChartRange) -> Unit callback is expected.
 */
class ClimateRangeSelector(
    private val receiver: GrowViewModel
) : (ChartRange) -> Unit {
    override fun invoke(range: ChartRange) {
        receiver.selectClimateRange(range)
    }
}
