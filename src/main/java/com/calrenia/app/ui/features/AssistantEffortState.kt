/*
 * Tracks the assistant's reasoning-effort setting for the signed-in session, loading it from a
 * pushed configuration flow on the gateway when there is one or from "config/get_ai", and saving
 * choices through "config/set_ai". Three collectors started in init follow session changes,
 * "settings" change events and the pushed configuration, and each updates Compose-observable
 * fields and republishes a snapshot on configAnswers. Results are tagged with a SessionKey and the
 * generation counter, so work finishing after a session switch or close is dropped. A refresh and
 * a save never run together: requests made meanwhile set a flag that the finishing job drains.
 * Levels that need confirmation wait as a pending choice until confirmChoice saves them.
 */
package com.calrenia.app.ui.features

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.calrenia.app.data.AiConfiguration
import com.calrenia.app.data.ApiException
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.Phase
import com.calrenia.app.data.Session
import com.calrenia.app.ui.plainError
import com.calrenia.app.ui.str
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * The default scope runs on the main dispatcher, which keeps the Compose state writes on one
 * thread, and its SupervisorJob stops one failed child from cancelling the collectors.
 */
class AssistantEffortState(
    private val gateway: Gateway,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
    initiallyVisible: Boolean = true,
) {
    /**
     * Any difference in server, user or demo flag counts as another session and clears confirmed
     * data and the pending choice.
     */
    internal data class SessionKey(val server: String, val user: String, val demo: Boolean)
    /**
     * The owning session is stored so a confirmation made after switching sessions is refused
     * instead of saved.
     */
    private data class PendingChoice(val effort: String, val owner: SessionKey)

    /**
     * Captured at construction so the first session emission can be compared against a known key
     * and readiness.
     */
    private var sessionKey = key(gateway.session.value)
    private var wasReady = ready(gateway.session.value)
    // Bumped on session changes and close; jobs started under an older value leave the state alone.
    internal var generation = 0
    internal var refreshJob: Job? = null
    internal var saveJob: Job? = null
    internal var refreshAfterBusy = false
    /**
     * Counts accepted settings-change events; a refresh compares it with its starting value to
     * learn whether another change arrived while it was reading.
     */
    internal var invalidationVersion = 0L
    /**
     * Incremented on every publish so each snapshot on configAnswers carries a distinct revision.
     */
    private var answerRevision = 0L
    /**
     * Pushed revision seen when the last change event arrived; a settled pushed answer with a
     * higher revision clears the invalidation.
     */
    internal var invalidatedNativeRevision: Long? = null
    /**
     * Last pushed revision and session accepted, so a repeated emission of the same answer does
     * not overwrite an error set by a refresh or save.
     */
    private var lastNativeAnswerRevision: Long? = null
    private var lastNativeAnswerKey: SessionKey? = null
    /**
     * Panels register here through setVisible; visible stays true while any owner is registered.
     */
    private val visibleOwners = mutableSetOf<Any>()
    private val standaloneVisible = initiallyVisible
    private val nativeConfig = gateway.aiConfiguration
    private val _configAnswers = MutableStateFlow(AiConfiguration())
    val configAnswers: StateFlow<AiConfiguration> = _configAnswers.asStateFlow()

    /**
     * Paired with confirmedKey; config hands it out only while that key still matches the current
     * session.
     */
    private var confirmedConfig by mutableStateOf<JSONObject?>(null)
    internal var confirmedKey: SessionKey? = null
    private var reading by mutableStateOf(false)
    private var transportLoading by mutableStateOf(false)
    val loading: Boolean get() = reading || transportLoading
    var saving by mutableStateOf(false); internal set
    var checking by mutableStateOf(false); internal set
    var error by mutableStateOf(""); internal set
    private var pendingChoice by mutableStateOf<PendingChoice?>(null)
    internal var configInvalidated = false

    init {
        scope.launch {
            gateway.session.collect { session ->
                val nextKey = key(session)
                val nextReady = ready(session)
                val sameKey = nextKey == sessionKey
                // Resets on a different session, or when the same session drops from ready to not
                // ready. Example: the same user reconnecting keeps the confirmed config but loses
                // running jobs, and a save that was in flight leaves a message asking to check the
                // value.
                if (!sameKey || wasReady && !nextReady) {
                    generation += 1
                    refreshJob?.cancel()
                    saveJob?.cancel()
                    refreshJob = null
                    saveJob = null
                    val hadSaving = saving
                    reading = false
                    transportLoading = false
                    saving = false
                    checking = false
                    refreshAfterBusy = false
                    if (!sameKey) {
                        confirmedConfig = null
                        confirmedKey = null
                        pendingChoice = null
                        error = ""
                        invalidatedNativeRevision = null
                        configInvalidated = false
                    } else if (hadSaving) {
                        error = "The connection changed. Check the reasoning effort after reconnecting."
                    }
                    sessionKey = nextKey
                    publishAnswer()
                }
                // Without a pushed flow, becoming ready in a new session or after a reconnect
                // marks the config stale and reloads it if someone is looking.
                if (nextReady && (!sameKey || !wasReady) && nativeConfig == null) {
                    configInvalidated = true
                    if (visible) refreshVisible()
                }
                wasReady = nextReady
            }
        }

        scope.launch {
            gateway.changes.collect { event ->
                val kinds = event.optJSONArray("kinds")
                if (event.str("type") == "changed" && kinds != null &&
                    (0 until kinds.length()).any { kinds.optString(it) == "settings" }
                ) {
                    // Only "changed" events listing "settings" count, and those flagged "resync"
                    // are skipped.
                    if (!event.optBoolean("resync")) {
                        configInvalidated = true
                        invalidationVersion += 1L
                        invalidatedNativeRevision = nativeConfig?.value?.revision
                        publishAnswer()
                        // Goes through requestRefresh so a change during a read or save is queued
                        // rather than dropped.
                        if (visible) requestRefresh()
                    }
                }
            }
        }

        // Takes the current pushed value at once, then every later emission.
        if (nativeConfig != null) {
            acceptTransport(nativeConfig.value)
            scope.launch { nativeConfig.collect { acceptTransport(it) } }
        } else if (visible) {
            refreshVisible()
        }
    }

    private fun key(session: Session) = SessionKey(session.serverUrl, session.userId, session.isDemo)
    /**
     * Demo sessions are always ready; others need CONNECTED and no reopen in progress.
     */
    private fun ready(session: Session) =
        session.isDemo || session.phase == Phase.CONNECTED && !session.reopening
    internal val visible: Boolean get() = standaloneVisible || visibleOwners.isNotEmpty()
    val config: JSONObject? get() =
        if (confirmedKey == key(gateway.session.value)) confirmedConfig else null
    val value: String get() = config?.let(AssistantEffortModel::value).orEmpty()
    val options: List<String> get() = config?.let(AssistantEffortModel::options).orEmpty()
    /**
     * Writing needs both a writable session and a provider mode from the known set in the
     * confirmed config.
     */
    val canWrite: Boolean get() =
        AssistantEffortModel.canWrite(gateway.session.value) &&
            config?.let(AssistantSettingsModel::providerMode) in AssistantSettingsModel.providerModes

    val pendingEffort: String? get() =
        pendingChoice?.takeIf { it.owner == key(gateway.session.value) }?.effort
    val canConfirm: Boolean get() {
        val choice = pendingEffort ?: return false
        return choice in options && choice != value && scope.isActive && canWrite && !loading && !saving
    }

    private fun publishAnswer() {
        val owner = gateway.session.value
        answerRevision += 1L
        _configAnswers.value = AiConfiguration(
            serverUrl = owner.serverUrl,
            userId = owner.userId,
            isDemo = owner.isDemo,
            config = config,
            loading = loading,
            revision = answerRevision,
            failed = error.isNotBlank(),
        )
    }

    /**
     * Ignores answers for another session. Writes the pushed config even while it is still
     * loading, and reports a failure only once per new revision.
     */
    private fun acceptTransport(state: AiConfiguration) {
        val owner = gateway.session.value
        if (!state.belongsTo(owner)) return
        val revisionChanged = state.revision != lastNativeAnswerRevision ||
            key(owner) != lastNativeAnswerKey
        lastNativeAnswerRevision = state.revision
        lastNativeAnswerKey = key(owner)
        transportLoading = state.loading
        state.config?.let {
            confirmedKey = key(owner)
            confirmedConfig = it
        }
        // Example: a change arrived at pushed revision 4; a settled, successful answer at revision
        // 5 clears the stale flag, but not while a local read or save runs.
        if (!state.loading && !state.failed && state.config != null && !reading && !saving) {
            invalidatedNativeRevision?.let { requestedRevision ->
                if (state.revision > requestedRevision) {
                    configInvalidated = false
                    invalidatedNativeRevision = null
                }
            }
        }
        if (revisionChanged && state.failed) {
            error = "Could not load the reasoning effort."
        } else if (revisionChanged && !state.loading && !saving && !reading) {
            error = ""
        }
        publishAnswer()
    }

    /**
     * Acts only on the hidden-to-visible transition: it reuses a loading or usable pushed answer,
     * republishes a fresh local config, or else reloads. With initiallyVisible set, visible is
     * always true and this never triggers anything.
     */
    fun setVisible(owner: Any, shown: Boolean) {
        val wasVisible = visible
        if (shown) visibleOwners.add(owner) else visibleOwners.remove(owner)
        if (!wasVisible && visible) {
            val pending = nativeConfig?.value
            if (
                pending != null &&
                pending.belongsTo(gateway.session.value) &&
                (pending.loading || !configInvalidated && (pending.config != null || pending.failed))
            ) {
                acceptTransport(pending)
            } else if (!configInvalidated && config != null) {
                publishAnswer()
            } else {
                refreshVisible()
            }
        }
    }

    /**
     * Suspends until the session is ready, waits for a settled pushed answer for this session and
     * applies it, then waits for any refresh already running.
     */
    suspend fun awaitConfig() {
        gateway.session.first { ready(it) }
        nativeConfig?.let { transport ->
            val state = if (!transport.value.loading) transport.value else
                transport.first { it.belongsTo(gateway.session.value) && !it.loading }
            acceptTransport(state)
        }
        refreshJob?.join()
    }

    /**
     * Both the generation and the session must still match for a job to write results.
     */
    private fun current(epoch: Int, owner: SessionKey) =
        epoch == generation && owner == key(gateway.session.value)

    internal fun requestRefresh() {
        if (reading || saving) refreshAfterBusy = true else refreshVisible()
    }

    /**
     * Called from the finally blocks of refresh and save; a queued request is honoured only if
     * someone is still looking.
     */
    private fun drainRefresh() {
        if (refreshAfterBusy) {
            refreshAfterBusy = false
            if (visible) refreshVisible()
        }
    }

    /**
     * Reloads even when nothing is visible.
     */
    fun refresh() = startRefresh(onlyVisible = false)

    internal fun refreshVisible() = startRefresh(onlyVisible = true)

    /**
     * Returns at once when the scope is cancelled or a read or save is running; reading is set
     * before launching so an overlapping call returns early.
     */
    private fun startRefresh(onlyVisible: Boolean) {
        if (!scope.isActive || reading || saving) return
        val epoch = generation
        val nativeConfigRevisionAtRequest = nativeConfig?.value?.revision
        val invalidationAtRequest = invalidationVersion
        reading = true
        publishAnswer()
        // Lazy start lets refreshJob be assigned before the body runs, so the finally that clears
        // it cannot run before the assignment and leave a finished job stored.
        val newRefreshJob = scope.launch(start = CoroutineStart.LAZY) {
            var owner: SessionKey? = null
            try {
                owner = key(gateway.session.first { ready(it) })
                // Returning here still runs the finally, which clears reading.
                if (!current(epoch, owner) || onlyVisible && !visible) return@launch
                val transport = nativeConfig
                val nativeValue = transport?.value
                val result = when {
                    // A pushed load for this session is already in progress, so its settled answer
                    // is awaited instead of issuing a second request.
                    transport != null &&
                        nativeValue?.belongsTo(gateway.session.value) == true &&
                        nativeValue.loading -> {
                        val answer = transport.first {
                            it.belongsTo(gateway.session.value) && !it.loading
                        }
                        if (answer.failed) throw IllegalStateException("Could not load the reasoning effort.")
                        answer.config ?: throw IllegalStateException(
                            "The server did not return the assistant settings."
                        )
                    }
                    // Visible refreshes reuse the pushed config when it is not stale, or when its
                    // revision has passed the one seen at request. Example: requested at revision
                    // 7, now at 8, it is used even though stale.
                    onlyVisible &&
                        nativeValue?.belongsTo(gateway.session.value) == true &&
                        (!configInvalidated && nativeValue.config != null ||
                            nativeConfigRevisionAtRequest?.let { nativeValue.revision > it } == true) -> {
                        if (nativeValue.failed) throw IllegalStateException("Could not load the reasoning effort.")
                        nativeValue.config ?: throw IllegalStateException(
                            "The server did not return the assistant settings."
                        )
                    }
                    else -> gateway.call("config/get_ai")?.asObject() ?: JSONObject()
                }
                if (current(epoch, owner)) {
                    confirmedKey = owner
                    confirmedConfig = result
                    error = ""
                    // Example: started at version 3, an event during the read bumps it to 4, so
                    // the config stays stale.
                    configInvalidated = invalidationVersion != invalidationAtRequest
                    if (!configInvalidated) invalidatedNativeRevision = null
                    publishAnswer()
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (cause: Exception) {
                if (epoch == generation &&
                    (owner == null || owner == key(gateway.session.value))
                ) {
                    error = cause.plainError("Could not load the reasoning effort.")
                }
            } finally {
                // When the generation moved on, the session collector or close already reset these
                // fields, so a stale job leaves them alone.
                if (epoch == generation) {
                    reading = false
                    refreshJob = null
                    publishAnswer()
                    drainRefresh()
                }
            }
        }
        refreshJob = newRefreshJob
        newRefreshJob.start()
    }

    /**
     * Choosing the current value only clears the pending choice; levels that need confirmation are
     * parked until confirmChoice.
     */
    fun choose(effort: String) {
        if (!scope.isActive || !canWrite || loading || saving || effort !in options) return
        pendingChoice = null
        if (effort == value) return
        if (AssistantEffortModel.requiresConfirmation(effort)) {
            pendingChoice = PendingChoice(effort, key(gateway.session.value))
        } else {
            save(effort, key(gateway.session.value))
        }
    }
    fun cancelChoice() { pendingChoice = null }
    /**
     * Rechecks session and canConfirm at confirmation time; on mismatch the choice is dropped with
     * an explanatory error.
     */
    fun confirmChoice() {
        val choice = pendingChoice ?: return
        if (choice.owner == key(gateway.session.value) && canConfirm) {
            pendingChoice = null
            save(choice.effort, choice.owner)
        } else {
            pendingChoice = null
            error = "The session or available levels changed. Check the effort choices before saving."
        }
    }

    /**
     * The config snapshot taken here is the base for the payload even if the confirmed config
     * changes before the request is sent.
     */
    private fun save(effort: String, expectedOwner: SessionKey) {
        val current = config ?: return
        if (!scope.isActive || expectedOwner != key(gateway.session.value) || !canWrite ||
            loading || saving || effort == value || effort !in options) return
        val owner = key(gateway.session.value)
        val epoch = generation
        saving = true; checking = false; error = ""
        val newSaveJob = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // These checks throw into the catch below, which reloads the server value so the
                // screen shows what is actually stored.
                if (!current(epoch, owner)) error("The signed-in session changed before this setting could be saved.")
                if (!AssistantEffortModel.canWrite(gateway.session.value)) error("Reasoning effort is read only in this session.")
                if (effort !in options) error("This level is no longer offered by the active model.")
                val response = gateway.call("config/set_ai", AssistantEffortModel.payload(current, effort))?.asObject() ?: JSONObject()
                if (!current(epoch, owner)) return@launch
                // A response carrying a known provider mode is taken as the confirmed config;
                // otherwise the value is read back with "config/get_ai".
                val confirmed = if (AssistantSettingsModel.providerMode(response) in AssistantSettingsModel.providerModes) response
                    else gateway.call("config/get_ai")?.asObject() ?: JSONObject()
                if (!current(epoch, owner)) return@launch
                if (AssistantSettingsModel.providerMode(confirmed) !in AssistantSettingsModel.providerModes) {
                    error("The server did not confirm the reasoning effort.")
                }
                confirmedKey = owner
                confirmedConfig = confirmed
                publishAnswer()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (cause: Exception) {
                // A failed save may still have been applied, so the current value is reloaded;
                // queued refreshes are dropped because this reload replaces them, and checking
                // shows it is running.
                if (!current(epoch, owner)) return@launch
                val saveError = cause.plainError(
                    if ((cause as? ApiException)?.code == "timeout") "The save response was not received."
                    else "Could not save the reasoning effort."
                )
                refreshAfterBusy = false
                checking = true
                val refreshError = try {
                    val confirmed = gateway.call("config/get_ai")?.asObject() ?: JSONObject()
                    if (current(epoch, owner)) {
                        if (AssistantSettingsModel.providerMode(confirmed) !in AssistantSettingsModel.providerModes) {
                            error("The server did not confirm the current reasoning effort.")
                        }
                        confirmedKey = owner
                        confirmedConfig = confirmed
                        publishAnswer()
                    }
                    ""
                } catch (reloadCancelled: CancellationException) {
                    throw reloadCancelled
                } catch (reloadError: Exception) {
                    reloadError.plainError("Could not check the current reasoning effort.")
                }
                // Example: a timed-out save with a successful reload leaves only the save message;
                // when both fail, the two messages are joined on separate lines.
                if (current(epoch, owner)) {
                    error = listOf(saveError, refreshError).filter { it.isNotBlank() }
                        .joinToString("\n")
                }
            } finally {
                if (epoch == generation) {
                    saving = false; checking = false
                    saveJob = null
                    publishAnswer()
                    drainRefresh()
                }
            }
        }
        saveJob = newSaveJob
        newSaveJob.start()
    }

    /**
     * Bumping the generation makes running jobs skip their state updates; once the scope is
     * cancelled, refresh, choose and save become no-ops.
     */
    fun close() { generation += 1; pendingChoice = null; refreshAfterBusy = false; scope.cancel() }
}
