package com.calrenia.app.voice

/** The text heard in a clip, with its language code. */
data class Transcription(val text: String, val languageCode: String)
