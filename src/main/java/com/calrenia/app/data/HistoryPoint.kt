package com.calrenia.app.data

/** One state sample in an entity's history. */
data class HistoryPoint(val ts: Double, val state: String, val value: Double?)
