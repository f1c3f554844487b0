package com.calrenia.app.ui.grow

/**
 * Source of the raw indicator file text.
 */
interface IndicatorSource {
    /**
     * @return the raw JSON text, or "" if the server has none.
     */
    suspend fun load(serverUrl: String): String
}
