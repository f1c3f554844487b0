package com.calrenia.app.ui.grow

/** Accuracy score with its display text and fill fraction. */
data class AccuracyView(
    val score: Int?,
    val text: String,
    val fraction: Float,
)
