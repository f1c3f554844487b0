package com.calrenia.app.voice

import java.io.File
import java.io.IOException

/** The microphone seam. */
interface VoiceRecorder {
    /**
     * Can turn false on its own, e.g. when the max duration stops capture.
     */
    val recording: Boolean

    /** Capture duration in ms. */
    val elapsedMillis: Long

    @Throws(IOException::class)
    fun start(output: File)

    /** Stop and return the clip. */
    @Throws(VoiceException.TooShort::class)
    fun stop(): File

    /** Stop and delete the clip. */
    fun cancel()
}
