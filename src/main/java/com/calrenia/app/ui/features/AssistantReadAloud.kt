/*
 * Prepares assistant replies for speech by stripping markdown, and formats elapsed times as
 * minutes and seconds.
 */
package com.calrenia.app.ui.features

import java.util.Locale

/**
 * Fences are replaced before the backtick pass, so the code inside survives while the fence and
 * its info line are dropped.
 */
private val FENCE =
    Regex("```[^\\n]*\\n?(.*?)```", RegexOption.DOT_MATCHES_ALL)
private val IMAGE = Regex("!\\[([^\\]]*)]\\([^)]*\\)")
private val LINK = Regex("\\[([^\\]]+)]\\([^)]*\\)")
private val HEADING = Regex("(?m)^\\s{0,3}#{1,6}\\s+")
private val BULLET = Regex("(?m)^\\s*(?:[-*+]|\\d+[.)])\\s+")
private val QUOTE = Regex("(?m)^\\s*>\\s?")
private val EMPHASIS = Regex("(\\*\\*|__|\\*|~~)")
private val SPACE = Regex("\\s+")

// Strips markdown markup so the text can be read aloud.
internal fun spokenText(markdown: String): String =
    markdown
        .replace(FENCE) { it.groupValues[1] }
        .replace(IMAGE) { it.groupValues[1] }
        .replace(LINK) { it.groupValues[1] }
        .replace("`", "")
        .replace(HEADING, "")
        .replace(QUOTE, "")
        .replace(BULLET, "")
        .replace(Regex("(?<![\\w])_+([^_\\n]+)_+(?![\\w])")) { it.groupValues[1] }
        .replace(EMPHASIS, "")
        .replace(SPACE, " ")
        .trim()

/**
 * Negative input counts as zero; for example, 125000 ms gives 125 s, shown as 2:05, and minutes
 * never roll into hours.
 */
internal fun formatElapsed(millis: Long): String {
    val total = (millis.coerceAtLeast(0L) / 1_000L).toInt()
    return String.format(Locale.ROOT, "%d:%02d", total / 60, total % 60)
}
