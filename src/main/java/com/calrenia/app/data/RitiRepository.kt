package com.calrenia.app.data

import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.calrenia.app.core.net.HaAuth
import com.calrenia.app.core.net.HaConnection
import com.calrenia.app.core.net.LongLivedTokenSource
import com.calrenia.app.core.net.RefreshingTokenSource
import com.calrenia.app.core.net.SavedSession
import com.calrenia.app.core.net.ServerClock
import com.calrenia.app.core.net.TokenSource
import com.calrenia.app.core.net.TokenStore
import com.calrenia.app.core.net.UploadLimits
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit

/**
 * The app's [Gateway]. Owns token persistence and picks a connection backend:
 * a [HaConnection] for a real Home Assistant server, or a [DemoGateway] for the
 * sample install.
 */
class RitiRepository(
    private val store: TokenStore,
    private val auth: HaAuth,
    private val demoResources: DemoResources,
    private val connectionFactory: () -> HaConnection,
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    /** How long the app must stay in the background before the connection pauses. */
    private val backgroundPauseMs: Long = BACKGROUND_PAUSE_MS,
    /** How long the resumed connection must stay up before reachable holds drop. */
    private val resumeQuietMs: Long = RESUME_QUIET_MS,
) : Gateway {
    /**
     * SupervisorJob keeps one failing collector or pause job from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + mainDispatcher)
    private val _session = MutableStateFlow(Session())
    override val session: StateFlow<Session> = _session.asStateFlow()
    /**
     * No replay: collectors see only events emitted after they subscribe. emit suspends only once
     * 256 events wait on the slowest collector.
     */
    private val _changes = MutableSharedFlow<JSONObject>(extraBufferCapacity = 256)
    override val changes: SharedFlow<JSONObject> = _changes.asSharedFlow()
    private val _entities = MutableStateFlow<Map<String, EntityState>>(emptyMap())
    override val entities: StateFlow<Map<String, EntityState>> = _entities.asStateFlow()

    /** A password sign-in paused on a multi-factor step. */
    private class PendingMfa(val server: String, val flowId: String, val user: String)

    private var pendingMfa: PendingMfa? = null

    private var delegate: Gateway? = null
    private var sessionJob: Job? = null
    private var changeJob: Job? = null
    private var entityJob: Job? = null

    /** Pending pause of the connection while the app is in the background. */
    private var pauseJob: Job? = null

    internal fun onBackground() {
        inBackground = true
        // Repeated ON_STOP events replace the pending pause instead of stacking them.
        pauseJob?.cancel()
        val c = delegate as? HaConnection ?: return
        pauseJob = scope.launch {
            delay(backgroundPauseMs)
            // The loop ends once the delegate has been swapped or the app has come back, so a
            // stale job never pauses a newer connection or a foreground one.
            while (delegate === c && inBackground) {
                // Keep showing CONNECTED across the resume only if the session
                // was connected when paused.
                holdConnected = _session.value.phase == Phase.CONNECTED
                c.pause()
                if (c.isPaused) {
                    // The pause dropped all subscriptions: the next CONNECTED
                    // emission fires one resync event.
                    resyncPending = true
                    return@launch
                }
                // The pause didn't take: drop the hold and publish the real session.
                holdConnected = false
                // pauseJob is this running job and still active here, so the background check at
                // the end of onSession does not call onBackground again from inside the loop.
                onSession(c.session.value)
                // Stop on a terminal phase; otherwise try again after another interval.
                val p = c.session.value.phase
                // Stop on a terminal phase; the check at the end of onSession starts a new pause
                // if the connection recovers while still backgrounded.
                if (p == Phase.ERROR || p == Phase.DISCONNECTED) return@launch
                delay(backgroundPauseMs)
            }
        }
    }

    /** The app came back: reconnect immediately instead of on the next tick. */
    internal fun onForeground() {
        inBackground = false
        // Each return to the foreground retries a revocation that an earlier sign-out could not
        // finish.
        revokePending() // finish a sign-out the process died under
        pauseJob?.cancel()
        pauseJob = null
        val c = delegate as? HaConnection ?: return
        // holdConnected alone can be set when the pause succeeded. Without a pause or a hold,
        // there is nothing to release and the real session is already shown.
        if (c.isPaused || holdConnected) {
            // Keep the hold for [resumeQuietMs], then publish the connection's
            // real session.
            quietJob?.cancel()
            quietJob = scope.launch {
                delay(resumeQuietMs)
                // A swapped delegate owns its own session, so a stale quiet job must not publish
                // this one.
                if (delegate !== c) return@launch
                holdConnected = false
                onSession(c.session.value)
            }
        }
        // Runs after the quiet job is scheduled, so the hold covers the reconnect this triggers.
        c.retryNow()
    }

    @Volatile
    private var inBackground = false

    /** While set, a RECONNECTING session after a resume is shown as CONNECTED. */
    @Volatile
    private var holdConnected = false
    private var quietJob: Job? = null

    /** Set when a pause dropped the subscriptions; cleared by the next resync. */
    @Volatile
    private var resyncPending = false

    private fun use(gateway: Gateway) {
        dropDelegate()
        holdConnected = false
        resyncPending = false
        delegate = gateway
        // Seeding session and entities first means readers see the new gateway's state at once,
        // before any collector has run.
        _session.value = gateway.session.value
        // Seed the current values before collecting.
        _entities.value = gateway.entities.value
        sessionJob = scope.launch { gateway.session.collect { onSession(it) } }
        changeJob = scope.launch { gateway.changes.collect { _changes.emit(it) } }
        entityJob = scope.launch { gateway.entities.collect { _entities.value = it } }
    }

    override val aiConfiguration: StateFlow<AiConfiguration>?
        get() = delegate?.aiConfiguration

    private fun onSession(s: Session) {
        if (!s.isDemo) {
            // Keep both session records current whenever the household is reached.
            if (s.phase == Phase.CONNECTED && (s.userName.isNotBlank() || s.userId.isNotBlank())) {
                store.updateAccount(s.userName, s.userId)
            }
            // Drop stored credentials once the server asks for a new sign-in.
            if (s.needsSignIn) store.forgetCredentials()
        }
        if (s.phase == Phase.CONNECTED) {
            // Refresh entities from the delegate on every CONNECTED.
            delegate?.entities?.value?.let { _entities.value = it }
        }
        // While holding, show a RECONNECTING session as CONNECTED.
        val wasReconnecting = _session.value.phase == Phase.RECONNECTING
        // A connection that has never reached CONNECTED is never masked, so a first connect shows
        // its real phase.
        val masking = holdConnected && s.hasConnected && s.phase == Phase.RECONNECTING
        // reopening = true keeps the masked state distinguishable from a real CONNECTED.
        val projected = if (masking) s.copy(phase = Phase.CONNECTED, error = null, reopening = true) else s
        _session.value = projected
        // Any phase other than RECONNECTING ends the hold.
        if (s.phase != Phase.RECONNECTING) {
            holdConnected = false
            quietJob?.cancel()
        }
        // Fire one resync event per resume, from the real phase rather than
        // the projected one.
        if (s.phase == Phase.CONNECTED && resyncPending) {
            // Cleared before emitting so each resume yields at most one resync event. tryEmit does
            // not suspend, so onSession stays non-suspending.
            resyncPending = false
            _changes.tryEmit(
                JSONObject().put("type", "changed").put("kinds", JSONArray(RESYNC_KINDS))
                    .put("ts", System.currentTimeMillis() / 1000).put("resync", true)
                    .also { if (wasReconnecting) it.put("reconnected", true) },
            )
        }
        // A terminal phase drops any pending resync.
        if (s.phase == Phase.ERROR || s.phase == Phase.DISCONNECTED) {
            resyncPending = false
        }
        // Still in the background with no pause pending: pause again once the
        // connection is back up.
        val pj = pauseJob
        // This restarts the pause when the pause loop has given up (for example after ERROR) and
        // the connection later comes back while the app is still backgrounded.
        if (inBackground && (pj == null || !pj.isActive) && s.hasConnected &&
            (s.phase == Phase.CONNECTED || s.phase == Phase.RECONNECTING)
        ) {
            val c = delegate as? HaConnection
            if (c != null && !c.isPaused) onBackground()
        }
    }

    private fun dropDelegate() {
        pauseJob?.cancel()
        quietJob?.cancel()
        holdConnected = false
        resyncPending = false
        sessionJob?.cancel()
        changeJob?.cancel()
        entityJob?.cancel()
        delegate?.close()
        delegate = null
        _entities.value = emptyMap()
        // Room targets belong to the dropped gateway.
        ServicePolicy.setRoomTargets(emptySet())
    }

    private fun start(server: String, tokens: TokenSource) {
        val c = connectionFactory()
        // The delegate is installed before connect, so onSession and the pause logic treat this
        // connection as current from its first state change.
        use(c)
        c.connect(server, tokens)
        // Publishes the state connect() produced without waiting for the session collector to be
        // dispatched.
        onSession(c.session.value)
    }

    sealed class SignInResult {
        data object Success : SignInResult()
        data class Mfa(val flowId: String) : SignInResult()
        data class Failure(val message: String, val code: String = "") : SignInResult()
    }

    /**
     * Password sign-in through the Home Assistant login flow, exchanging the
     * credentials for a refresh token.
     */
    suspend fun signIn(
        serverUrl: String,
        username: String,
        password: String,
    ): SignInResult {
        val server = try {
            normalizeServerUrl(serverUrl)
        } catch (e: ApiException) {
            return SignInResult.Failure(e.message ?: "", e.code)
        }
        // Checked after normalizing, so a bad URL is reported ahead of missing credentials.
        if (username.isBlank() || password.isBlank()) {
            return SignInResult.Failure("Enter your username and password.", "invalid_input")
        }
        // Any earlier multi-factor flow is abandoned before a new login starts.
        pendingMfa = null
        val user = username.trim()
        val step = try {
            auth.startLogin(server, user, password)
        } catch (e: ApiException) {
            return SignInResult.Failure(e.message ?: "", e.code)
        }
        return finishLogin(server, user, step)
    }

    /** Answer a multi-factor challenge started by [signIn]. */
    suspend fun completeMfa(code: String): SignInResult {
        val pending = pendingMfa
            ?: return SignInResult.Failure("Start the sign-in again.", "no_flow")
        if (code.isBlank()) {
            return SignInResult.Failure("Enter the verification code.", "invalid_input")
        }
        val step = try {
            auth.submitMfa(pending.server, pending.flowId, code.trim())
        } catch (e: ApiException) {
            return SignInResult.Failure(e.message ?: "", e.code)
        }
        // A wrong code keeps the flow open; anything else ends it.
        if (step is HaAuth.LoginStep.Failure && step.code == "invalid_code") {
            return SignInResult.Failure(step.message, step.code)
        }
        return finishLogin(pending.server, pending.user, step)
    }

    private suspend fun finishLogin(
        server: String,
        user: String,
        step: HaAuth.LoginStep,
    ): SignInResult {
        val loginCode = when (step) {
            is HaAuth.LoginStep.Code -> step.code
            is HaAuth.LoginStep.Mfa -> {
                pendingMfa = PendingMfa(server, step.flowId, user)
                return SignInResult.Mfa(step.flowId)
            }
            is HaAuth.LoginStep.Failure -> {
                pendingMfa = null
                return SignInResult.Failure(step.message, step.code)
            }
        }
        pendingMfa = null
        val tokens = try {
            auth.exchangeCode(server, loginCode)
        } catch (e: ApiException) {
            return SignInResult.Failure(e.message ?: "", e.code)
        }
        val refresh = tokens.refreshToken
        if (refresh.isNullOrBlank()) {
            return SignInResult.Failure("Home Assistant did not return a refresh token.", "auth_failed")
        }
        // Saving before start matters: if the first session already asks for sign-in, onSession's
        // forgetCredentials runs after this save and removes it rather than being undone by it.
        store.save(SavedSession(server, "", refresh,
            clientId = auth.clientId, loginName = user))
        start(server, RefreshingTokenSource(auth, server, refreshToken = refresh, initial = tokens))
        return SignInResult.Success
    }

    /** Sign in with a Home Assistant long-lived access token. */
    suspend fun signInWithToken(serverUrl: String, token: String) {
        val server = normalizeServerUrl(serverUrl)
        val clean = token.trim()
        if (clean.isBlank()) throw ApiException("invalid_input", "Enter a Home Assistant long-lived access token.")
        pendingMfa = null
        // The login name is kept only when the saved session is for the same server; otherwise it
        // is empty.
        val user = store.load()?.takeIf { it.serverUrl == server }?.loginName.orEmpty()
        store.save(SavedSession(server, "", longLivedToken = clean,
            clientId = auth.clientId, loginName = user))
        start(server, LongLivedTokenSource(clean))
    }

    fun restoreSession() {
        val saved = store.load() ?: return
        val source: TokenSource = when {
            // A refresh token wins when both are saved. A blank saved client id falls back to the
            // current one. With neither token, no connection is started.
            !saved.refreshToken.isNullOrBlank() ->
                RefreshingTokenSource(auth, saved.serverUrl,
                    refreshToken = saved.refreshToken,
                    clientId = saved.clientId.ifBlank { auth.clientId })
            !saved.longLivedToken.isNullOrBlank() -> LongLivedTokenSource(saved.longLivedToken)
            else -> return
        }
        start(saved.serverUrl, source)
    }

    /** Swap to the bundled sample household. */
    fun enterDemo() {
        use(DemoGateway(mainDispatcher, demoResources))
    }

    suspend fun signOut() {
        val saved = store.load()
        // Record the pending revocation before anything else so it survives
        // a process death mid-sign-out.
        if (saved != null && !saved.refreshToken.isNullOrBlank()) {
            store.markRevokePending(saved.serverUrl, saved.refreshToken)
        }
        store.forgetCredentials()
        pendingMfa = null
        dropDelegate()
        // dropDelegate leaves _session alone, so it is reset here to the empty signed-out session.
        _session.value = Session()
        // The revocation runs in revokeScope, so it continues even if close() cancels scope while
        // this waits.
        if (saved != null && !saved.refreshToken.isNullOrBlank()) revokePending().join()
    }

    /**
     * Sends any pending refresh-token revocation and clears it once the server
     * accepts. Serialized across instances by [revokeLock].
     */
    internal fun revokePending(): Job = revokeScope.launch {
        revokeLock.withLock {
            // A store read that throws counts as nothing pending.
            val p = runCatching { store.pendingRevoke() }.getOrNull() ?: return@withLock
            val revoked = try {
                auth.revoke(p.serverUrl, p.refreshToken)
            } catch (e: Exception) {
                // Any failure leaves the revocation pending for the next onForeground or signOut.
                false
            }
            if (revoked) {
                store.clearPendingRevoke(p.refreshToken)
            }
        }
    }

    fun disconnect() { scope.launch { signOut() } }

    /** Token sign-in in the background; a failure shows as an ERROR session. */
    fun connect(url: String, token: String) {
        scope.launch {
            try {
                signInWithToken(url, token)
            } catch (e: ApiException) {
                _session.value = Session(Phase.ERROR, serverUrl = url.trim(),
                    error = e.message)
            }
        }
    }

    private fun connected() = delegate
        ?: throw ApiException("disconnected", "Connect to Home Assistant first.")

    // ---- Gateway surface: delegated to the active backend ----

    override suspend fun call(name: String, data: JSONObject): Any? {
        val g = connected()
        // Demo mode has no server version to check against.
        if (!_session.value.isDemo) CommandPolicy.requireVersion(name, _session.value.version)
        return g.call(name, data)
    }
    override suspend fun callService(domain: String, service: String, entityId: String, data: JSONObject): JSONObject {
        val g = connected()
        // Re-pin the room targets from the current entities before every service call.
        ServicePolicy.setRoomTargets(ServicePolicy.roomTargetsOf(_entities.value.values))
        return g.callService(domain, service, entityId, data)
    }
    override suspend fun history(entityIds: List<String>, startMs: Long, endMs: Long) = connected().history(entityIds, startMs, endMs)
    override suspend fun stream(data: JSONObject, onEvent: (JSONObject) -> Unit) = connected().stream(data, onEvent)
    override suspend fun subscribeEntities(ids: List<String>, onEvent: (JSONObject) -> Unit) = connected().subscribeEntities(ids, onEvent)
    override suspend fun unsubscribe(handle: Int) = connected().unsubscribe(handle)
    override suspend fun upload(bytes: ByteArray, name: String, mime: String, eventId: String?, subjectId: String?) =
        connected().upload(bytes, name, mime, eventId, subjectId)
    override suspend fun uploadFrom(
        name: String, mime: String, size: Long?, openInput: () -> InputStream, eventId: String?, subjectId: String?,
    ) = connected().uploadFrom(name, mime, size, openInput, eventId, subjectId)
    /**
     * Fallbacks when no backend is active: 2048 MB, 200_000 characters, and the device clock.
     */
    override val uploadLimitMb: Int get() = delegate?.uploadLimitMb ?: UploadLimits.DEFAULT_MAX_UPLOAD_MB
    override val maxMessageChars: Int get() = delegate?.maxMessageChars ?: UploadLimits.DEFAULT_MAX_MESSAGE_CHARS
    override fun serverNowMs(): Long = delegate?.serverNowMs() ?: System.currentTimeMillis()
    override fun mediaBytes(id: String): ByteArray? = delegate?.mediaBytes(id)
    override suspend fun download(path: String) = connected().download(path)
    override suspend fun downloadTo(path: String, output: OutputStream) = connected().downloadTo(path, output)
    override suspend fun mediaUrl(id: String, size: String) = connected().mediaUrl(id, size)
    override fun imageRequestHeaders(url: String): Map<String, String> =
        delegate?.imageRequestHeaders(url) ?: emptyMap()
    override suspend fun cameraStill(entityId: String) = connected().cameraStill(entityId)
    /**
     * Not suspending, so with no backend this throws at the call rather than through connected().
     */
    override fun cameraStream(entityId: String): Flow<Bitmap> =
        delegate?.cameraStream(entityId) ?: throw ApiException("disconnected", "Connect to Home Assistant first.")
    val hasSavedSession: Boolean get() = store.hasSession
    /** The saved server URL, or null when there is none. */
    val savedServerUrl: String? get() = store.load()?.serverUrl
    /** The saved login name, or null when it is missing or blank. */
    val savedUserName: String? get() = store.load()?.loginName?.takeIf { it.isNotBlank() }
    /** Warm up the token store off the main thread. */
    suspend fun openStore() {
        withContext(Dispatchers.IO) { store.warmUp() }
    }
    override fun close() {
        // Registration in init may have failed, so removal is also best-effort.
        runCatching { ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver) }
        dropDelegate()
        // Cancelled after dropDelegate has stopped the collectors. revokeScope is separate, so
        // revocations survive.
        scope.cancel()
    }

    /** Watches the process lifecycle to pause and resume the connection. */
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> onForeground()
            Lifecycle.Event.ON_STOP -> onBackground()
            else -> Unit
        }
    }

    /**
     * Kotlin runs initializers in textual order. This block follows lifecycleObserver, so the
     * observer is already built when it is registered.
     */
    init {
        // Best-effort: if registration fails the app simply keeps no
        // foreground awareness.
        runCatching {
            ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        }
    }

    companion object {
        /**
         * Process-lifetime scope for revocations, so they outlive this
         * instance's `scope`, which close() cancels.
         */
        private val revokeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        /**
         * In the companion so every instance shares one lock, and the same pending token is never
         * revoked twice at once.
         */
        private val revokeLock = Mutex()

        /** Reconnect backoff schedule handed to every connection. */
        internal val RECONNECT_DELAYS_MS =
            listOf(1_000L, 2_000L, 5_000L, 10_000L, 30_000L, 60_000L, 150_000L)

        /** Kinds announced in the resync event after a paused connection comes back. */
        internal val RESYNC_KINDS = listOf(
            "subjects", "placements", "events", "photos", "offsite",
            "knowledge", "symptoms", "memories", "strains", "changes", "schedules",
            "conversations", "settings", "climate",
        )

        /** How long the app may stay backgrounded before the connection pauses. */
        const val BACKGROUND_PAUSE_MS = 30_000L

        /**
         * How long a resumed connection keeps its hold before the real session
         * is published. See [onForeground].
         */
        internal const val RESUME_QUIET_MS = 2_000L
    }

    /**
     * One clock is shared by auth and every connection the factory builds.
     */
    constructor(context: Context) : this(context, ServerClock())
    /** Shares one [ServerClock] across the session client and command sync. */
    private constructor(context: Context, clock: ServerClock) : this(
        store = TokenStore.deferred(context),
        auth = HaAuth(OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).build(),
            serverClock = clock),
        demoResources = DemoResources.assets(context),
        connectionFactory = {
            HaConnection(serverClock = clock, reconnectDelaysMs = RECONNECT_DELAYS_MS,
                callbackDispatcher = Dispatchers.Main.immediate)
        },
    )
}
