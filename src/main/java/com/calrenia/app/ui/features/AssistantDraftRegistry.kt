/*
 * Keyed contract to take restored snapshots and register or unregister snapshot suppliers.
 */
package com.calrenia.app.ui.features

interface AssistantDraftRegistry {
    fun consume(key: String): AssistantDraftSnapshot?
    fun register(key: String, snapshot: () -> AssistantDraftSnapshot)
    fun unregister(key: String)
}
