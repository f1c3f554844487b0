/*
 * Builds its AssistantState lazily and uses either a shared effort state or one it creates itself.
 * Binding a draft registry derives a per-account key, restores saved drafts at most once per
 * state, and registers a provider that saves them later. detach() and onCleared() close the state
 * and the owned effort state and drop them.
 */
package com.calrenia.app.ui.features

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.calrenia.app.data.Gateway

import java.security.MessageDigest

import org.json.JSONArray

/**
 * Owns one AssistantState for a screen subject. Screens attach a lease; when the last
 * screen detaches from an idle model with a non-null subject, the model is closed.
 */
class AssistantViewModel(
    private val gateway: Gateway,
    private val subjectId: String?,
    private val sharedEffort: AssistantEffortState? = null,
) : ViewModel() {

    /**
     * Cleared by detach() or onCleared(), so the next read of state builds a fresh AssistantState.
     */
    private var current: AssistantState? = null
    private var currentEffort: AssistantEffortState? = null
    /**
     * Count of attached screens; detach() never lets it go below zero.
     */
    private var screens = 0
    private var draftRegistry: AssistantDraftRegistry? = null
    private var draftSnapshotProvider: (() -> AssistantDraftSnapshot)? = null
    private var draftsRestoredFromRegistry = false
    private var registeredDraftKey = ""
    /**
     * Reset to false whenever a new state is built, so drafts can be restored into each new state.
     */
    var restored = false

    val state: AssistantState
        get() = current ?: AssistantState(gateway, subjectId, effortState).also {
            current = it
            restored = false
        }

    /**
     * When sharedEffort is given, no owned effort state is created, so detach() and onCleared()
     * leave the shared one open.
     */
    val effortState: AssistantEffortState
        get() = sharedEffort ?: (currentEffort ?: AssistantEffortState(gateway).also { currentEffort = it })

    /**
     * Binding the same registry again re-registers the existing provider and returns the earlier
     * result without consuming anything. A different registry first unregisters the old key.
     */
    fun bindDraftRegistry(registry: AssistantDraftRegistry): Boolean {
        if (draftRegistry === registry) {
            draftSnapshotProvider?.let { registry.register(registeredDraftKey, it) }
            return draftsRestoredFromRegistry
        }
        draftRegistry?.unregister(registeredDraftKey)

        val session = gateway.session.value
        // Hashes the server URL, demo flag and subject into the key, so the same subject on
        // another server or mode gets separate drafts. A null subject maps to the same key as an
        // empty id.
        registeredDraftKey = "calrenia-assistant-drafts-" + MessageDigest.getInstance("SHA-256")
            .digest(JSONArray(listOf(session.serverUrl, session.isDemo, subjectId.orEmpty())).toString().toByteArray())
            .joinToString("") { "%02x".format(it) }

        val snapshot = registry.consume(registeredDraftKey)
        // Restores only when a snapshot exists, this state is not yet marked restored, and the
        // snapshot's user matches the session.
        draftsRestoredFromRegistry = snapshot != null && !restored && snapshot.userId == session.userId
        if (draftsRestoredFromRegistry) state.restoreDrafts(decodeAssistantDrafts(snapshot!!.drafts))

        // Drafts are only saved while the account bound here is still the signed-in one.
        val provider: () -> AssistantDraftSnapshot = {
            val visibleSession = gateway.session.value
            val stillSameAccount = session.serverUrl == visibleSession.serverUrl &&
                session.isDemo == visibleSession.isDemo &&
                session.userId == visibleSession.userId
            if (stillSameAccount) {
                AssistantDraftSnapshot(
                    userId = session.userId,
                    drafts = encodeAssistantDrafts(current?.draftsToSave.orEmpty()),
                )
            } else {
                // If the account changed after binding, an empty draft list is saved under the old
                // user instead of the current drafts.
                AssistantDraftSnapshot(userId = session.userId, drafts = "[]")
            }
        }
        draftSnapshotProvider = provider
        registry.register(registeredDraftKey, provider)
        draftRegistry = registry
        return draftsRestoredFromRegistry
    }

    fun attach() { screens += 1 }

    fun detach() {
        screens = (screens - 1).coerceAtLeast(0)
        val visibleScreens = screens
        val model = current ?: return
        // The model is kept open while it is busy or the owned effort state is saving, and always
        // when subjectId is null. In those cases only onCleared() closes it.
        if (visibleScreens <= 0 && subjectId != null && model.idle && currentEffort?.saving != true) {
            current = null
            model.close()
            currentEffort?.close()
            currentEffort = null
        }
    }

    public override fun onCleared() {
        draftRegistry?.unregister(registeredDraftKey)
        draftRegistry = null
        draftSnapshotProvider = null
        current?.close()
        current = null
        currentEffort?.close()
        currentEffort = null
    }

    companion object {
        // ViewModel key that is unique per gateway instance and subject.
        fun key(gateway: Gateway, subjectId: String?) =
            "assistant-${System.identityHashCode(gateway)}-${subjectId ?: "all"}"

        fun factory(
            gateway: Gateway,
            subjectId: String?,
            sharedEffort: AssistantEffortState? = null,
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer { AssistantViewModel(gateway, subjectId, sharedEffort) }
        }
    }
}
