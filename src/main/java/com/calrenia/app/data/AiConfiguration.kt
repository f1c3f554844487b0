/*
 * Holds one AI configuration snapshot with its loading, failure and revision state, and belongsTo
 * matches it to a Session by server, user and demo mode.
 */
package com.calrenia.app.data

import org.json.JSONObject

data class AiConfiguration(
    val serverUrl: String = "",
    val userId: String = "",
    val isDemo: Boolean = false,
    val config: JSONObject? = null,
    val loading: Boolean = false,
    val revision: Long = 0,
    val failed: Boolean = false,
) {
    fun belongsTo(session: Session) =
        serverUrl == session.serverUrl && userId == session.userId && isDemo == session.isDemo
}
