package com.calrenia.app.voice

import kotlinx.coroutines.flow.StateFlow

/** Plays synthesized speech; [playing] tells whether audio is currently playing. */
interface SpeechPlayer {
    /**
     * As a StateFlow, new collectors get the current value at once.
     */
    val playing: StateFlow<Boolean>

    suspend fun play(mp3: ByteArray)

    fun stop()
}
