/*
 * Four variants model parsed blocks: headings, paragraphs and list items hold styled runs, while
 * Code keeps unstyled text and its language.
 */
package com.calrenia.app.ui.features

/** Block-level markdown elements. */
sealed interface MarkdownBlock {
    data class Heading(val level: Int, val runs: List<MarkdownRun>) : MarkdownBlock
    data class Paragraph(val runs: List<MarkdownRun>) : MarkdownBlock
    data class ListItem(val marker: String, val runs: List<MarkdownRun>) : MarkdownBlock
    data class Code(val language: String, val text: String) : MarkdownBlock
}
