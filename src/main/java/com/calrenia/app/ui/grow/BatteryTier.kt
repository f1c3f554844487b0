package com.calrenia.app.ui.grow

/** Battery urgency tier. */
enum class BatteryTier {
    Nominal,
    Low,
    Critical,
    /**
     * Listed last, so ordinal comparisons rank it above Critical.
     */
    Unavailable,
}
