package com.calrenia.app.alerts

/** One condition raised under [rule]. */
data class Condition(
    val rule: String,
    val severity: AlertSeverity,
    val title: String,
    val body: String,
    val instance: String = "",
    val entities: Set<String> = emptySet(),
    val alarm: Boolean = false,
)
