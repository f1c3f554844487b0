/*
 * Turns assistant reply text into a list of blocks (fenced code, headings, list items, paragraphs)
 * and renders them as selectable Compose text. Parsing is line based: parseAssistantMarkdown
 * classifies each line, then hands block text to parseMarkdownInline. That function splits the
 * text into styled runs for code spans, links, bold and italic, recursing for nested content.
 * Every link destination must pass safeMarkdownLink, which admits only absolute http or https URLs
 * with a host. AssistantMarkdown caches the parsed blocks per source string, and MarkdownInline
 * turns each block's runs into one annotated string.
 */
package com.calrenia.app.ui.features

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.calrenia.app.ui.dividerColor
import com.calrenia.app.ui.forest
import com.calrenia.app.ui.ink
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.surfaceRaised
import java.net.URI
import java.util.Locale

/**
 * Up to three leading spaces, then one to six hashes and at least one space or tab; "## Title"
 * yields level 2 with text "Title".
 */
private val headingLine = Regex("""^ {0,3}(#{1,6})[ \t]+(.*)$""")
/**
 * Group 1 is indentation, group 2 a bullet or a number of up to nine digits followed by "." or
 * ")", and group 3 the item text, so "  3) item" matches.
 */
private val listLine = Regex("""^([ \t]*)([-+*]|[0-9]{1,9}[.)])[ \t]+(.*)$""")
/**
 * Opens a fence of three or more backticks or tildes; the rest of the line, which may not contain
 * backticks, becomes the language label.
 */
private val fenceLine = Regex("""^ {0,3}(`{3,}|~{3,})([^`]*?)\s*$""")
/**
 * Any failed require, or a URISyntaxException from parsing, is caught by runCatching, so the
 * function returns null instead of throwing.
 */
fun safeMarkdownLink(value: String): String? = runCatching {
    require(value.isNotBlank() && value == value.trim() && value.all { !it.isISOControl() })
    val parsed = URI(value)
    // Relative references have a null scheme, which is not in the set, so they are rejected.
    require(parsed.scheme?.lowercase(Locale.ROOT) in setOf("http", "https"))
    require(!parsed.host.isNullOrBlank() && parsed.rawUserInfo == null)
    // URI reports -1 when no port is given.
    if (parsed.port != -1) require(parsed.port in 1..65535)
    parsed.toASCIIString().replaceRange(0, parsed.scheme.length, parsed.scheme.lowercase(Locale.ROOT))
}.getOrNull()
/**
 * Checks run in a fixed order: fence, blank line, heading, list item, and otherwise paragraph
 * text. Consecutive plain lines are joined with "\n" into one paragraph.
 */
fun parseAssistantMarkdown(source: String): List<MarkdownBlock> {
    // CRLF and lone CR both become "\n" before splitting, so the line tests never see a trailing
    // '\r'.
    val lines = source.replace("\r\n", "\n").replace('\r', '\n').split('\n')
    val blocks = mutableListOf<MarkdownBlock>()
    val paragraph = mutableListOf<String>()
    // Called before every other kind of block, so pending paragraph text stays ahead of the block
    // that interrupted it.
    fun flush() {
        if (paragraph.isNotEmpty()) {
            blocks += MarkdownBlock.Paragraph(parseMarkdownInline(paragraph.joinToString("\n")))
            paragraph.clear()
        }
    }
    var index = 0
    while (index < lines.size) {
        val line = lines[index]
        val opening = fenceLine.matchEntire(line)
        if (opening != null) {
            flush()
            val fence = opening.groupValues[1]
            val code = mutableListOf<String>()
            index++
            while (index < lines.size) {
                val close = lines[index].trim()
                // A trimmed line made only of the fence character, at least as long as the opener,
                // closes the block, so "````" closes "```" but "~~~" does not. An unclosed fence
                // runs to the end of the input.
                if (close.length >= fence.length && close.all { it == fence[0] }) break
                code += lines[index]
                index++
            }
            // The closing line itself is skipped by the index++ at the end of the outer loop.
            blocks += MarkdownBlock.Code(opening.groupValues[2].trim(), code.joinToString("\n"))
        } else if (line.isBlank()) {
            flush()
        } else if (headingLine.matches(line)) {
            flush()
            val match = headingLine.matchEntire(line)!!
            // A trailing run of hashes preceded by whitespace is dropped, so "## Title ##" becomes
            // "Title".
            blocks += MarkdownBlock.Heading(match.groupValues[1].length, parseMarkdownInline(match.groupValues[2].replace(Regex("""[ \t]+#+[ \t]*$"""), "")))
        } else if (listLine.matches(line)) {
            flush()
            val match = listLine.matchEntire(line)!!
            val marker = match.groupValues[2]
            // Tabs count as four spaces and every two columns add a level, capped at 8; "    - x"
            // gives level 2 and the marker "    •", while numbered markers keep their text such as
            // "3)".
            val level = (match.groupValues[1].replace("\t", "    ").length / 2).coerceAtMost(8)
            val display = if (marker in setOf("-", "+", "*")) "\u2022" else marker
            blocks += MarkdownBlock.ListItem("  ".repeat(level) + display, parseMarkdownInline(match.groupValues[3]))
        } else {
            paragraph += line
        }
        index++
    }
    flush()
    return blocks.toList()
}
/**
 * Plain characters accumulate in text and are flushed in the inherited style before each styled
 * run. Nested constructs recurse with a modified style and depth + 1.
 */
private fun parseMarkdownInline(source: String, inherited: MarkdownRun = MarkdownRun(""), depth: Int = 0): List<MarkdownRun> {
    // Nesting is capped; deeper content is kept as plain text in the inherited style.
    if (depth >= 12) return listOf(inherited.copy(text = source))
    val result = mutableListOf<MarkdownRun>()
    val text = StringBuilder()
    // Drops empty runs and merges a run into the previous one when every field but the text is
    // equal, so two plain runs "a" and "b" become "ab".
    fun append(run: MarkdownRun) {
        if (run.text.isEmpty()) return
        val last = result.lastOrNull()
        if (last != null && last.copy(text = "") == run.copy(text = "")) result[result.lastIndex] = last.copy(text = last.text + run.text) else result += run
    }
    fun flush(run: MarkdownRun) {
        if (text.isNotEmpty()) {
            append(run.copy(text = text.toString()))
            text.clear()
        }
    }
    var index = 0
    while (index < source.length) {
        val char = source[index]
        // Only the listed punctuation can be escaped; "\*" yields a literal "*", and any other
        // backslash stays as written.
        if (char == '\\' && index + 1 < source.length && source[index + 1] in "\\`*_{}[]()#+-.!<>~") {
            text.append(source[index + 1])
            index += 2
            continue
        }
        // Counts the opening backtick run and looks for a closing run of exactly that length, so
        // "``a`b``" yields the code text "a`b".
        if (char == '`') {
            var run = 1
            while (source.getOrNull(index + run) == '`') run++
            val marker = "`".repeat(run)
            val start = index + run
            val end = findDelimiter(source, marker, start)
            if (end >= 0) {
                flush(inherited)
                var code = source.substring(start, end).replace('\n', ' ')
                // One space is stripped from each end only when both ends have one and the content
                // is not all spaces, so "` x `" gives "x".
                if (code.startsWith(' ') && code.endsWith(' ') && code.any { it != ' ' }) code = code.drop(1).dropLast(1)
                append(inherited.copy(text = code, code = true))
                index = end + run
                continue
            }
            // An unmatched run is kept literally and skipped as a whole, so its backticks are not
            // retried one at a time.
            text.append(marker)
            index = start
            continue
        }
        // Image syntax never becomes a link. The whole "![alt](url)" text, like a link whose
        // destination fails the checks, is kept as literal text.
        val imageStart = index
        val isImage = char == '!' && source.getOrNull(index + 1) == '['
        if (char == '[' || isImage) {
            val labelStart = if (isImage) index + 1 else index
            val labelEnd = balancedEnd(source, labelStart, '[', ']')
            if (labelEnd >= 0 && source.getOrNull(labelEnd + 1) == '(') {
                val destinationEnd = balancedEnd(source, labelEnd + 1, '(', ')')
                if (destinationEnd >= 0) {
                    // Title text is removed by markdownDestination, and escaped parentheses and
                    // angle brackets are unescaped before validation.
                    val link = if (!isImage) markdownDestination(source.substring(labelEnd + 2, destinationEnd))?.let { safeMarkdownLink(it.replace(Regex("""\\([()<>])"""), "$1")) } else null
                    if (link != null) {
                        flush(inherited)
                        val label = source.substring(labelStart + 1, labelEnd)
                        // An empty label shows the URL itself. Otherwise the label is parsed with
                        // the link inherited, so emphasis inside it keeps the link.
                        if (label.isEmpty()) append(inherited.copy(text = link, link = link)) else parseMarkdownInline(label, inherited.copy(link = link), depth + 1).forEach(::append)
                        index = destinationEnd + 1
                        continue
                    }
                    text.append(source.substring(imageStart, destinationEnd + 1))
                    index = destinationEnd + 1
                    continue
                }
            }
        }
        if (char == '<') {
            val newline = source.indexOf('>', index + 1)
            // The variable named newline holds the index of the first '>'. If it is missing or the
            // inner text fails validation, the '<' falls through as plain text.
            val link = if (newline > index) safeMarkdownLink(source.substring(index + 1, newline)) else null
            if (link != null) {
                flush(inherited)
                // The visible text is the raw inner text, while the annotation carries the
                // normalized URL.
                append(inherited.copy(text = source.substring(index + 1, newline), link = link))
                index = newline + 1
                continue
            }
        }
        // A doubled marker means bold and a single one italic. An underscore cannot open after a
        // letter or digit, so snake_case stays plain.
        if (char == '*' || char == '_') {
            val marker = if (source.getOrNull(index + 1) == char) "$char$char" else char.toString()
            val contentStart = index + marker.length
            val previous = source.getOrNull(index - 1)
            val opensWord = char != '_' || previous == null || !previous.isLetterOrDigit()
            // The opener must be followed by a non-space character. Requiring closing >
            // contentStart rejects empty pairs such as "****", and the closer must follow a
            // non-space character.
            val closing = if (opensWord && source.getOrNull(contentStart)?.isWhitespace() == false) findDelimiter(source, marker, contentStart) else -1
            if (closing > contentStart && !source[closing - 1].isWhitespace()) {
                flush(inherited)
                val format = if (marker.length == 2) inherited.copy(bold = true) else inherited.copy(italic = true)
                parseMarkdownInline(source.substring(contentStart, closing), format, depth + 1).forEach(::append)
                index = closing + marker.length
                continue
            }
        }
        text.append(char)
        index++
    }
    flush(inherited)
    return result.toList()
}
// Finds the next unescaped marker; single-character and backtick markers must not touch the same character.
private fun findDelimiter(source: String, marker: String, from: Int): Int {
    var index = source.indexOf(marker, from)
    while (index >= 0) {
        var slashes = 0
        var cursor = index - 1
        while (cursor >= 0 && source[cursor] == '\\') {
            slashes++
            cursor--
        }
        // Because && binds tighter than ||, a non-backtick marker of length two always counts as
        // isolated. Single characters and backtick runs must not touch the same character, so
        // searching "*" in "a**b*" skips the pair and returns 4.
        val isolated = marker[0] != '`' && marker.length != 1 || source.getOrNull(index - 1) != marker[0] && source.getOrNull(index + marker.length) != marker[0]
        // An odd number of preceding backslashes means the marker is escaped.
        if (slashes % 2 == 0 && isolated) return index
        index = source.indexOf(marker, index + marker.length)
    }
    return -1
}
/**
 * The caller passes the index of the opening character. The function returns the index of the
 * closer that brings the depth back to zero, skipping backslash-escaped characters; "[a [b] c]"
 * returns the last index.
 */
private fun balancedEnd(source: String, opening: Int, openingChar: Char, closingChar: Char): Int {
    var depth = 0
    var index = opening
    while (index < source.length) {
        if (source[index] == '\\' && index + 1 < source.length) {
            index += 2
            continue
        }
        if (source[index] == openingChar) depth++
        if (source[index] == closingChar && --depth == 0) return index
        index++
    }
    return -1
}
private fun markdownDestination(raw: String): String? {
    val value = raw.trim()
    if (value.startsWith('<')) {
        val close = value.indexOf('>')
        if (close < 0) return null
        val suffix = value.substring(close + 1).trim()
        if (suffix.isNotEmpty() && !quotedTitle(suffix)) return null
        return value.substring(1, close)
    }
    val split = value.indexOfFirst(Char::isWhitespace)
    if (split < 0) return value
    val suffix = value.substring(split).trim()
    return value.substring(0, split).takeIf { quotedTitle(suffix) }
}
/**
 * Only the first and last characters are checked, so a parenthesized title is not accepted.
 */
private fun quotedTitle(value: String): Boolean = value.length >= 2 && (value.first() == '"' && value.last() == '"' || value.first() == '\'' && value.last() == '\'')
@Composable
fun AssistantMarkdown(source: String, modifier: Modifier = Modifier) {
    // Parsing reruns only when source changes.
    val blocks = remember(source) { parseAssistantMarkdown(source) }
    // One SelectionContainer wraps every block, so a selection can span blocks. List markers sit
    // in a column at least 20dp wide, and code blocks scroll horizontally instead of wrapping.
    SelectionContainer(modifier) { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { blocks.forEach { block -> when (block) {
        is MarkdownBlock.Paragraph -> MarkdownInline(block.runs)
        is MarkdownBlock.Heading -> MarkdownInline(block.runs, level = block.level)
        is MarkdownBlock.ListItem -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { Text(block.marker, Modifier.widthIn(min = 20.dp), color = forest, style = MaterialTheme.typography.bodyLarge); MarkdownInline(block.runs, Modifier.weight(1f)) }
        is MarkdownBlock.Code -> Column(Modifier.fillMaxWidth().background(surfaceRaised, RoundedCornerShape(12.dp)).border(1.dp, dividerColor, RoundedCornerShape(12.dp)).padding(12.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) { if (block.language.isNotBlank()) Text(block.language, color = muted, style = MaterialTheme.typography.labelSmall); Text(block.text, modifier = Modifier.horizontalScroll(rememberScrollState()), color = ink, style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace)) }
    } } } }
}
@Composable
private fun MarkdownInline(runs: List<MarkdownRun>, modifier: Modifier = Modifier, level: Int = 0) {
    // Captured here because the link listener runs outside composition.
    val context = LocalContext.current
    // Each run becomes one span: code runs get a monospace font on the raised surface color, and
    // linked runs are wrapped in a URL annotation whose click passes the link to openLink.
    val text = buildAnnotatedString { runs.forEach { run -> withStyle(SpanStyle(color = if (run.code) ink else Color.Unspecified, fontWeight = if (run.bold) FontWeight.Bold else null, fontStyle = if (run.italic) FontStyle.Italic else null, fontFamily = if (run.code) FontFamily.Monospace else null, background = if (run.code) surfaceRaised else Color.Unspecified)) { val link = run.link; if (link != null) withLink(LinkAnnotation.Url(link, TextLinkStyles(SpanStyle(color = forest, textDecoration = TextDecoration.Underline)), { openLink(context, link) })) { append(run.text) } else append(run.text) } } }
    // Heading levels 1 and 2 have their own styles, levels 3 to 6 share one, and level 0
    // (paragraphs and list items) uses body text.
    val style = when (level) { 1 -> MaterialTheme.typography.headlineSmall; 2 -> MaterialTheme.typography.titleLarge; in 3..6 -> MaterialTheme.typography.titleMedium; else -> MaterialTheme.typography.bodyLarge }
    Text(text, modifier, style = style)
}
