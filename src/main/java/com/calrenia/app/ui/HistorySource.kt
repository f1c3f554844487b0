package com.calrenia.app.ui

/** Where a history line gets its sensor values from. */
private enum class HistorySource { Chronicle, HomeAssistant }
