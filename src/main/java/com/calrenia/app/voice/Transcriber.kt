package com.calrenia.app.voice

import java.io.File
import org.json.JSONException

/** Turns a recorded clip into text. */
interface Transcriber {
    /**
     * VoiceComposerState passes the clip with mimeType "audio/mp4".
     */
    @Throws(VoiceException.NoKey::class, JSONException::class)
    suspend fun transcribe(audio: File, mimeType: String): Transcription
}
