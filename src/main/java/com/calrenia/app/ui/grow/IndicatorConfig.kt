package com.calrenia.app.ui.grow

/** Configuration of one indicator: entity, label, icon, the alert state and the texts for both states. */
data class IndicatorConfig(
    val entity: String,
    val name: String,
    val icon: String,
    val alertState: String,
    val okText: String,
    val alertText: String,
)
