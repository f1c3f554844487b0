package com.calrenia.app.alerts

/** An alert with the keys used to dedupe it and the entities it concerns. */
data class PushAlert(
    val alert: Alert,
    val dedupeKeys: List<String>,
    val entities: Set<String>,
    val clear: Boolean = false,
    val isAssistantUrgent: Boolean = false,
)
