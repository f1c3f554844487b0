/*
 * Lists the voice states that VoiceComposerState publishes through its phase flow.
 */
package com.calrenia.app.voice

sealed class VoicePhase {
    object Idle : VoicePhase()

    /** Capturing since [startedAtMillis]. */
    data class Recording(val startedAtMillis: Long) : VoicePhase()

    object Transcribing : VoicePhase()

    /**
     * Holds the failing exception's message, or a fixed fallback when it has none.
     */
    data class Failed(val message: String) : VoicePhase()
}
