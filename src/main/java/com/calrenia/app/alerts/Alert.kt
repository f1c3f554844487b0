package com.calrenia.app.alerts

/**
 * One alert, presentation-neutral. [id] identifies the alert, [target] is where opening it leads,
 * and [alarm]/[silent]/[askAction] are the hints for how it is notified.
 */
data class Alert(
    val id: String,
    val severity: AlertSeverity,
    val title: String,
    val body: String,
    val target: AlertTarget,
    val alarm: Boolean = false,
    val silent: Boolean = false,
    val askAction: Boolean = false,
)
