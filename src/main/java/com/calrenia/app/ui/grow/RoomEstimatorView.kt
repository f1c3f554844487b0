/*
 * Bundles preformatted room climate texts with their source, a confidence tone and the
 * dehumidifier's text and on flag.
 */
package com.calrenia.app.ui.grow

data class RoomEstimatorView(
    val tempText: String,
    val rhText: String,
    val vpdText: String,
    val dewText: String,
    val confidenceText: String,
    val confidenceTone: ConfidenceTone,
    val source: RoomSource,
    val dehumidifierText: String,
    val dehumidifierOn: Boolean,
) {
    /**
     * True only for Measured; Estimated, Mixed and Unknown all give false.
     */
    val measured: Boolean get() = source == RoomSource.Measured
}
