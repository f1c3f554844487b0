@file:JvmName("VoiceComposerStateKt")

package com.calrenia.app.voice

/**
 * Appends the trimmed transcript to the draft, separated by a space when needed, and caps the
 * result at [maxChars].
 */
fun appendTranscription(draft: String, text: String, maxChars: Int): String {
    val heard = text.trim()
    if (heard.isEmpty()) return draft
    // "Hi" + "there" gives "Hi there"; "Hi " gives "Hi there" with no extra space.
    val joiner = if (draft.isBlank() || draft.last().isWhitespace()) "" else " "
    // The cap counts characters and may cut the transcript mid-word.
    return (draft + joiner + heard).take(maxChars)
}
