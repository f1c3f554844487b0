/*
 * Keeps one ViewModelStore per scope string, plus assistant draft providers and a single
 * AssistantEffortState tied to one Gateway. ownerFor keeps only the requested scope's store and
 * resets the assistant state whenever other stores were dropped. clear tears everything down.
 */
package com.calrenia.app.ui

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.calrenia.app.data.Gateway
import com.calrenia.app.ui.features.AssistantDraftProviders
import com.calrenia.app.ui.features.AssistantEffortState

class SessionViewModelStores {
    private val stores = HashMap<String, ViewModelStore>()

    internal val assistantDrafts = AssistantDraftProviders()
    private var assistantGateway: Gateway? = null
    private var assistantEffort: AssistantEffortState? = null

    internal fun effortFor(gateway: Gateway): AssistantEffortState {
        // This is an identity check, so a different Gateway instance, even an equal one, closes
        // the old effort state and it is rebuilt for the new gateway.
        if (assistantGateway !== gateway) {
            assistantEffort?.close()
            assistantEffort = null
            assistantGateway = gateway
        }
        // Created lazily and hidden at first; later calls with the same gateway return this same
        // instance.
        return assistantEffort ?: AssistantEffortState(gateway, initiallyVisible = false).also {
            assistantEffort = it
        }
    }

    private fun clearEffort() {
        assistantEffort?.close()
        assistantEffort = null
        assistantGateway = null
    }

    // Only the requested scope stays alive; switching scopes drops the others and the assistant state.
    fun ownerFor(scope: String): ViewModelStoreOwner {
        val stale = stores.keys.filter { it != scope }
        // Dropped stores are cleared, not just removed, so their ViewModels are cleared as well.
        stale.forEach { stores.remove(it)?.clear() }
        // Assistant state survives when the map was empty or held only the requested scope.
        if (stale.isNotEmpty()) {
            assistantDrafts.clear()
            clearEffort()
        }
        val store = stores.getOrPut(scope) { ViewModelStore() }
        // Each call makes a new owner object, but repeated calls for one scope share the same
        // store.
        return object : ViewModelStoreOwner {
            override val viewModelStore: ViewModelStore = store
        }
    }

    fun clear() {
        stores.values.forEach(ViewModelStore::clear)
        stores.clear()
        assistantDrafts.clear()
        clearEffort()
    }
}
