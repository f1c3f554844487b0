/*
 * Turns the bundle saved under KEY into a map of snapshots, passes it to providers.restore, then
 * registers a provider that writes providers.save() back as one nested bundle per key with "user"
 * and "drafts" strings.
 */
package com.calrenia.app.ui.features

import android.os.Bundle
import androidx.savedstate.SavedStateRegistry

/**
 * Connects [AssistantDraftProviders] to a [SavedStateRegistry]: restores drafts from the saved
 * bundle on attach and saves every live and restored snapshot whenever state is saved.
 */
object ActivityAssistantDraftRegistry {
    private const val KEY = "calrenia-assistant-drafts"

    fun attach(registry: SavedStateRegistry, providers: AssistantDraftProviders) {
        // consumeRestoredStateForKey hands the bundle over only once; keys whose value is not a
        // bundle are dropped, and a missing string becomes empty.
        val restored = registry.consumeRestoredStateForKey(KEY)?.let { saved ->
            saved.keySet().mapNotNull { key ->
                saved.getBundle(key)?.let { row ->
                    key to AssistantDraftSnapshot(
                        userId = row.getString("user").orEmpty(),
                        drafts = row.getString("drafts").orEmpty(),
                    )
                }
            }.toMap()
        }.orEmpty()
        providers.restore(restored)
        // registerSavedStateProvider throws if the key is already registered, so unregistering
        // first lets attach run again on the same registry.
        registry.unregisterSavedStateProvider(KEY)
        registry.registerSavedStateProvider(KEY) {
            Bundle().also { bundle ->
                providers.save().forEach { (key, value) ->
                    bundle.putBundle(key, Bundle().apply {
                        putString("user", value.userId)
                        putString("drafts", value.drafts)
                    })
                }
            }
        }
    }
}
