/*
 * Wraps the view model's dismissMessage call as a plain no-argument callback.
 */
package com.calrenia.app.ui.grow

private class GrowScreenDismissAction(
    private val viewModel: GrowViewModel,
) : (() -> Unit) {
    override fun invoke() {
        viewModel.dismissMessage()
    }
}
