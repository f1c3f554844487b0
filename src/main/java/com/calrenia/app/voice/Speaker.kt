package com.calrenia.app.voice

/** Turns text into speech audio. */
interface Speaker {
    /**
     * Returns the whole clip in memory rather than a stream.
     */
    suspend fun synthesize(text: String): ByteArray
}
