package com.calrenia.app.ui.grow

// Chart time ranges: button label, span in hours, power sample count and title text.
enum class ChartRange(val label: String, val hours: Int, val powerSamples: Int, val titleSpan: String) {
    /**
     * Six hours over 72 samples is one per 5 minutes; 24H gives one per 12.
     */
    H6("6H", 6, 72, "6 hours"),
    H24("24H", 24, 120, "24 hours"),
    D7("7D", 168, 168, "7 days");

    companion object {
        val labels: List<String> = entries.map { it.label }
        /**
         * Unmatched labels fall back to H24, never null.
         */
        fun fromLabel(label: String) = entries.firstOrNull { it.label == label } ?: H24
    }
}
