/*
 * Holds the longest and shortest recording lengths, in milliseconds, as constants.
 */
package com.calrenia.app.voice

const val MAX_RECORDING_MILLIS: Int = 120_000
internal const val MIN_RECORDING_MILLIS = 700L
