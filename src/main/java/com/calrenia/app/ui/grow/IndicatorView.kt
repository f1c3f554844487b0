package com.calrenia.app.ui.grow

import com.calrenia.app.ui.theme.RgIndicatorLevel

/** Display state of one indicator. */
data class IndicatorView(
    val entity: String,
    val name: String,
    val icon: String,
    val level: RgIndicatorLevel,
    val stateText: String,
)
