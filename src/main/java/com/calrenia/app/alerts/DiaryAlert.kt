package com.calrenia.app.alerts

/** An alert to raise. Its [dedupeKey] encodes the state it was raised for. */
data class DiaryAlert(
    val rule: String,
    val dedupeKey: String,
    val alert: Alert,
)
