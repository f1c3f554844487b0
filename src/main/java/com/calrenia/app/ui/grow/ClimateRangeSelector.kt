/*
 * Forwards each chart range picked for the climate chart to the view model's climate range
 * selection.
 */
package com.calrenia.app.ui.grow

class ClimateRangeSelector(
    private val viewModel: GrowViewModel
) : (ChartRange) -> Unit {
    override fun invoke(range: ChartRange) {
        viewModel.selectClimateRange(range)
    }
}
