/*
 * Holds the swappable voice dependencies: one ElevenLabs client serves as both transcriber and
 * speaker, while recorders and players come from per-Context factories; resetForTests puts all
 * four back to these defaults.
 */
package com.calrenia.app.voice

import android.content.Context

/** Production seam for the voice providers; every part can be swapped, e.g. in tests. */
object VoiceServices {
    private const val ELEVENLABS_API_KEY = "YOUR_ELEVENLABS_API_KEY"

    private val client by lazy { ElevenLabsClient(ELEVENLABS_API_KEY) }

    private val defaultRecorder: (Context) -> VoiceRecorder = { MediaRecorderVoiceRecorder(it) }
    private val defaultPlayer: (Context) -> SpeechPlayer = { MediaPlayerSpeechPlayer(it) }

    var transcriber: Transcriber = client
    var speaker: Speaker = client
    var recorderFactory: (Context) -> VoiceRecorder = defaultRecorder
    var playerFactory: (Context) -> SpeechPlayer = defaultPlayer

    /**
     * Checks only the key constant, so it stays true even after transcriber or speaker is
     * replaced.
     */
    val available: Boolean get() = ELEVENLABS_API_KEY.isNotBlank()

    fun resetForTests() {
        transcriber = client
        speaker = client
        recorderFactory = defaultRecorder
        playerFactory = defaultPlayer
    }
}
