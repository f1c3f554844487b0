package com.calrenia.app.ui.features

/** A styled inline run; [link] is null when the run is not linked. */
data class MarkdownRun(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val code: Boolean = false,
    val link: String? = null,
)
