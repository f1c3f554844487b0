/*
 * Keeps one authenticated Home Assistant WebSocket open and does bearer-authorized HTTP media
 * transfers against the same server. Socket listener callbacks push events, each stamped with the
 * socket's generation, into a single inbound channel that one loop drains: frames go to receive(),
 * closures to failConnection() and refused upgrades to terminalFailure() or failConnection().
 * Every lifecycle change bumps the shared generation counter, and jobs, requests and events that
 * carry an older epoch are dropped. After auth_ok, bootstrap() reads the user, activates the
 * internal entity and diary subscriptions, re-activates the caller's persistent subscriptions and
 * only then marks the session CONNECTED and ready. Public calls first wait in awaitReady() and are
 * counted so pause() can refuse while work runs. Lifecycle fields change under lifecycleLock.
 */
package com.calrenia.app.core.net

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.calrenia.app.data.AiConfiguration
import com.calrenia.app.data.ApiException
import com.calrenia.app.data.CommandPolicy
import com.calrenia.app.data.EntityState
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.HistoryPoint
import com.calrenia.app.data.Phase
import com.calrenia.app.data.RitiRepository
import com.calrenia.app.data.ServicePolicy
import com.calrenia.app.data.Session
import com.calrenia.app.data.normalizeServerUrl
import com.calrenia.app.data.safeServerLink
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.security.GeneralSecurityException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLException
import kotlin.coroutines.coroutineContext
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// The Home Assistant gateway: WebSocket authentication, bootstrap, reconnect
// backoff and subscriptions, plus bearer-gated HTTP media transfers.
class HaConnection(
    client: OkHttpClient = OkHttpClient.Builder()
        // Library ping frames turn half-open sockets into failures.
        .pingInterval(25, TimeUnit.SECONDS)
        .build(),
    private val reconnectDelaysMs: List<Long> = listOf(1_000L, 2_000L, 5_000L, 10_000L, 30_000L),
    private val requestTimeoutMs: Long = 30_000L,
    private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val maxInitialAttempts: Int = 4,
    private val reconnectGraceMs: Long = 5_000L,
    private val stableAfterMs: Long = 30_000L,
    private val jitter: (Long) -> Long = { base -> (base * (0.8 + Random.nextDouble() * 0.4)).toLong() },
    internal val frameDecoder: (ByteArray) -> Bitmap? = { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size) },
    private val serverClock: ServerClock = ServerClock(),
    private val reopenGraceMs: Long = 20_000L,
    private val imageRefreshIntervalMs: Long = 10_000L,
    // Delays between diary readiness probes; the last one repeats.
    private val diaryProbeDelaysMs: List<Long> = listOf(5_000L, 10_000L, 20_000L, 30_000L),
) : Gateway {
    // Media requests never follow redirects, so the bearer stays on the configured origin.
    private val http = client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .cache(null)
        .build()

    // Built from http, so it keeps the redirect and cache settings; the 120 s timeouts apply to
    // uploads, downloads and camera stills.
    private val mediaHttp = http.newBuilder()
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    // Camera frames: a read that stalls this long means the stream is dead.
    internal val streamHttp = http.newBuilder()
        .readTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    // The SupervisorJob keeps one failing child, such as a bootstrap or refresh job, from
    // cancelling the receive loop or its siblings; close() cancels it all.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Replaced wholesale or copied under lifecycleLock; observers see phase, server URL, user and
    // diary availability.
    private val _session = MutableStateFlow(Session())
    override val session: StateFlow<Session> = _session.asStateFlow()
    // Every replacement carries a new aiRevision, so two values with the same content but
    // different revisions stay distinguishable.
    private val _aiConfiguration = MutableStateFlow(AiConfiguration())
    override val aiConfiguration: StateFlow<AiConfiguration> = _aiConfiguration.asStateFlow()
    // Carries diary subscription events and the resync notice from probeDiary; emit waits only
    // when subscribers fall more than 256 events behind.
    private val _changes = MutableSharedFlow<JSONObject>(extraBufferCapacity = 256)
    override val changes: SharedFlow<JSONObject> = _changes.asSharedFlow()
    // Fed only by the internal subscribe_entities subscription that bootstrap() registers; cleared
    // on disconnect and terminal failure.
    private val entityStore = EntityStore()
    override val entities: StateFlow<Map<String, EntityState>> = entityStore.entities

    // In-flight counters that pause() reads to decide whether it may close the socket.
    private val httpInFlight = AtomicInteger(); private val socketInFlight = AtomicInteger()
    // generation is the epoch stamped on sockets, jobs and requests; frameId restarts at 0 for
    // each socket so its first request gets id 1; handles start at 100_000 and are incremented
    // before use, so the first handle is 100_001 and none is reused.
    private val generation = AtomicInteger(); private val frameId = AtomicInteger(); private val handles = AtomicInteger(100_000)
    // sending serializes id allocation and send so frame ids reach the socket in increasing order;
    // lifecycleLock is a plain monitor and is never held across a suspension.
    private val sending = Mutex(); private val lifecycleLock = Any()
    // Frame id to the deferred that the matching result frame completes; entries are removed by
    // the result, by sendFrame's finally or by failPending.
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<Any>>()
    // subscriptions is keyed by the handle, which stays the same across reconnects; byWire is
    // keyed by the frame id of the current activation and is cleared whenever the socket is
    // detached.
    private val subscriptions = ConcurrentHashMap<Int, Subscription>(); private val byWire = ConcurrentHashMap<Int, Subscription>()
    // Listener callbacks use trySend, which never waits; once 4096 events are queued a further one
    // is not enqueued.
    private val inbound = Channel<Inbound>(4096)
    // Lets only one background token refresh for image headers run at a time.
    private val imageRefreshRunning = AtomicBoolean(false)

    // The single owned WebSocket; reassigned only by the lifecycle methods.
    @Volatile private var socket: WebSocket? = null

    // While paused the socket is closed and the session stays RECONNECTING;
    // only resume()/retryNow() reopens.
    @Volatile private var paused: Boolean = false
    val isPaused: Boolean get() = paused

    // Set while a paused connection reopens; awaitReady() then waits the longer grace.
    @Volatile private var reopening: Boolean = false

    /** Estimated offset of the server clock, in milliseconds. */
    val serverTimeOffsetMs: Long get() = serverClock.offsetMs
    // aiRevision only changes under lifecycleLock; active is true from connect() until
    // disconnect(), a terminal failure or exhausted initial attempts; isAdmin gates every diary
    // command.
    private var aiRevision: Long = 0L; @Volatile private var active = false; @Volatile private var isAdmin = false
    // authenticated is set by auth_ok and read by the handshake watchdog; ready is set only at the
    // end of bootstrap() and is what awaitReady() waits for.
    @Volatile private var authenticated = false; @Volatile private var ready = false
    // attempt indexes reconnectDelaysMs and is reset by connect(), pause(), retryNow() on a paused
    // connection, and a connection that stays up for stableAfterMs.
    private var attempt = 0; private var reconnectJob: Job? = null; private var authJob: Job? = null; private var stableJob: Job? = null; private var diaryProbeJob: Job? = null
    // Epoch plus deferred that the first entity snapshot of that epoch completes; set only during
    // a reconnect's bootstrap.
    private var entitySnapshotWaiter: Pair<Int, CompletableDeferred<Unit>>? = null
    // Set by connect() and cleared by disconnect() or a sign-in refusal; every token read goes
    // through it.
    @Volatile private var tokens: TokenSource? = null
    // sentToken is the token in the last auth frame; rejectedToken is one the server refused and
    // that must be renewed via renewAfterRejection; renewedToken is the result of that renewal, so
    // its own refusal ends the connection.
    @Volatile private var sentToken: String? = null; @Volatile private var rejectedToken: String? = null; @Volatile private var renewedToken: String? = null
    // Earliest wall-clock time another image-header refresh may start; 0 means no wait.
    @Volatile private var imageRefreshNotBeforeMs = 0L
    @Volatile private var imageRefreshFailures = 0
    @Volatile private var imageRefreshStopped = false
    // Updated from config/get_ai or config/set_ai replies by applyLimits() and reset to the
    // default on disconnect().
    @Volatile var maxUploadMb: Int = UploadLimits.DEFAULT_MAX_UPLOAD_MB
        private set
    @Volatile private var messageCharsLimit = UploadLimits.DEFAULT_MAX_MESSAGE_CHARS
    override val uploadLimitMb: Int get() = maxUploadMb
    override val maxMessageChars: Int get() = messageCharsLimit

    init {
        // failConnection() indexes this list with the last entry repeating, so it needs at least
        // one entry and no negative delay.
        require(reconnectDelaysMs.isNotEmpty() && reconnectDelaysMs.all { it >= 0 })
        // Socket events are handled one at a time, in arrival order, for the connection's whole life.
        scope.launch {
            // Runs until close() closes the channel; frames are handled strictly one after
            // another, so receive() never runs concurrently with itself.
            for (message in inbound) {
                when (message) {
                    // A malformed frame is ignored.
                    is Inbound.Frame -> try { receive(JSONObject(message.text), message.epoch) } catch (malformed: JSONException) {}
                    is Inbound.Closed -> failConnection(message.epoch, message.message)
                    // Home Assistant answered the upgrade with an HTTP status instead of a socket.
                    is Inbound.Refused -> if (message.status == 401) terminalFailure(message.epoch, "Your sign-in is no longer valid. Sign in again.", true)
                        else failConnection(message.epoch, "Connection lost. Check your server and network.")
                }
            }
        }
    }

    // A socket subscription. wireId is the frame id of its current activation
    // (0 when inactive) and wireEpoch the socket generation it was sent on;
    // awaitingSnapshot marks the first event after an activation. Events are
    // delivered in order on the given dispatcher as (event, isSnapshot, epoch).
    private inner class Subscription(
        val handle: Int,
        val type: String,
        val data: JSONObject,
        val persistent: Boolean,
        val internal: Boolean,
        dispatcher: CoroutineDispatcher,
        val callback: suspend (JSONObject, Boolean, Int) -> Unit,
    ) {
        /**
         * Set by sendFrame when the subscribe frame goes out, cleared to 0 when the socket is
         * detached or the send fails.
         */
        @Volatile var wireId = 0
        /**
         * Set by every activation so the first qualifying event after it is marked as the
         * snapshot.
         */
        @Volatile var awaitingSnapshot = false
        @Volatile var wireEpoch = 0
        /**
         * Unlimited capacity, so deliver() only fails after stop(); callbacks run in the order
         * events arrived.
         */
        val queue = Channel<Triple<JSONObject, Boolean, Int>>(Channel.UNLIMITED)
        /**
         * Runs on the given dispatcher until the queue closes; events queued before stop() are
         * still handed to the callback.
         */
        private val delivery = scope.launch(dispatcher) {
            for ((event, isSnapshot, deliveryEpoch) in queue) callback(event, isSnapshot, deliveryEpoch)
        }
        /**
         * The default epoch is the generation at the time of delivery, used for locally generated
         * error events.
         */
        fun deliver(event: JSONObject, snapshot: Boolean = false, epoch: Int = generation.get()) {
            queue.trySend(Triple(event, snapshot, epoch))
        }

        /**
         * Closing the queue ends the delivery coroutine after it drains; later deliver() calls are
         * not enqueued.
         */
        fun stop() { queue.close() }
    }

    // Starts a fresh connection, dropping any previous one first so none of its tokens,
    // subscriptions or pending requests survive.
    fun connect(url: String, tokens: TokenSource) {
        synchronized(lifecycleLock) {
            // disconnect() has already cleared active, so an address that fails normalization
            // leaves the gateway inactive with the trimmed input and the message in an ERROR
            // session.
            disconnect(); val normalized = try { normalizeServerUrl(url) }
            catch (error: ApiException) { _session.value = Session(Phase.ERROR, url.trim(), error = error.message); return }
            // Resets the backoff, the reopen grace and the image-refresh throttle so nothing from
            // an earlier connection carries over.
            this.tokens = tokens; active = true; attempt = 0; reopening = false
            imageRefreshNotBeforeMs = 0L; imageRefreshFailures = 0; imageRefreshStopped = false
            sentToken = null; rejectedToken = null; renewedToken = null
            // Still under lifecycleLock, so no other lifecycle call can run between publishing
            // CONNECTING and opening the socket.
            _session.value = Session(Phase.CONNECTING, normalized); openSocket()
        }
    }

    // Reopens a paused connection, or skips the pending backoff of a reconnecting one.
    fun retryNow() {
        // Inactive gateways, including one that gave up after its initial attempts, ignore the
        // call.
        synchronized(lifecycleLock) {
            if (!active) return
            // A paused connection is reopened with a fresh backoff and marked reopening, so
            // awaitReady() allows the longer reopen grace.
            if (paused) { paused = false; reopening = true; attempt = 0 }
            else if (_session.value.phase != Phase.RECONNECTING) return
            // Cancelling the scheduled reconnect first keeps it from opening a second socket after
            // this one.
            reconnectJob?.cancel(); openSocket()
        }
    }

    // Same behaviour as retryNow(): reopens only if paused, otherwise skips a pending reconnect
    // delay.
    fun resume() = retryNow()

    /**
     * Closes the socket while the app is in the background. Refuses (returns
     * false, touching nothing) while a command, a socket or HTTP request, or a
     * non-persistent subscription is in flight.
     */
    fun pause(): Boolean = synchronized(lifecycleLock) {
        // Nothing to close: returns true so the caller treats it as paused.
        if (!active || paused || !_session.value.hasConnected) return true
        // Counts socket work and HTTP transfers as well as unanswered frames, so a request between
        // its awaitReady() and its send also blocks the pause.
        if (pending.isNotEmpty() || socketInFlight.get() > 0 || httpInFlight.get() > 0) return false
        // A one-shot stream would be ended by the detach, so its presence refuses the pause.
        if (subscriptions.values.any { !it.persistent }) return false
        // The socket reference is taken and nulled first, so detachSocket() finds no socket to
        // cancel and the socket instead gets the graceful 1000 close below.
        val close = socket; socket = null; paused = true; reopening = false
        // detachSocket() bumps the generation, so the server's closing frame arrives with a stale
        // epoch and failConnection() ignores it instead of scheduling a reconnect.
        reconnectJob?.cancel(); detachSocket(); attempt = 0
        close?.close(1000, "App in background")
        // Observers see RECONNECTING without an error, the state retryNow() and awaitReady()
        // expect from a pause.
        _session.value = _session.value.copy(phase = Phase.RECONNECTING, error = null)
        return true
    }

    fun disconnect() {
        synchronized(lifecycleLock) {
            // Bumping the generation makes every running job, watchdog and request from this
            // connection see a stale epoch and stop.
            active = false; paused = false; reopening = false; ready = false; authenticated = false; isAdmin = false; generation.incrementAndGet()
            reconnectJob?.cancel(); authJob?.cancel(); stableJob?.cancel(); diaryProbeJob?.cancel(); socket?.close(1000, "Disconnected"); socket = null
            tokens = null; sentToken = null; rejectedToken = null; renewedToken = null
            maxUploadMb = UploadLimits.DEFAULT_MAX_UPLOAD_MB; messageCharsLimit = UploadLimits.DEFAULT_MAX_MESSAGE_CHARS
            // Observers get a blank configuration with a new revision, so an old user's AI
            // settings do not linger.
            aiRevision += 1; _aiConfiguration.value = AiConfiguration(revision = aiRevision)
            // Subscription queues are closed without an error event; callers of a disconnected
            // gateway get no further callbacks.
            subscriptions.values.forEach { it.stop() }; subscriptions.clear(); byWire.clear()
            failPending(ApiException("disconnected", "Disconnected from Home Assistant."))
            entityStore.clear(); _session.value = Session()
        }
    }

    // Ends the receive loop and every job for good; the instance cannot be connected again after
    // this.
    override fun close() { disconnect(); scope.cancel(); inbound.close() }

    // ── Socket lifecycle ──────────────────────────────────────────────────────

    private fun openSocket() {
        // Called under lifecycleLock by connect(), retryNow(), recoverAuth() and the reconnect
        // job.
        synchronized(lifecycleLock) {
            // A paused or inactive gateway never opens a socket, even from a reconnect job that
            // was already scheduled.
            if (!active || paused) return
            // The new generation makes events from the replaced socket stale, and the frame
            // counter restarts at 1 for this socket.
            val current = generation.incrementAndGet(); frameId.set(0)
            // cancel() drops the old socket immediately without a close handshake.
            ready = false; authenticated = false; sentToken = null; socket?.cancel(); socket = null; authJob?.cancel()
            val source = tokens
            val rejected = rejectedToken
            // A token the server rejected is never reused, even before its local
            // expiry; neither is one about to expire.
            val cached = source?.cachedAccess; val fresh = rejected == null && cached != null && cached.expiresAtMs - System.currentTimeMillis() > TOKEN_PREFETCH_MARGIN_MS
            // Without a token source the socket still opens; authenticate() then sends nothing and
            // the handshake watchdog fails the attempt.
            if (source == null || fresh) { connectSocket(current); return }
            // The renewal runs outside the lock; the socket opens only if this generation is still
            // current when it returns.
            authJob = scope.launch {
                // A rejected token is renewed through renewAfterRejection; otherwise a plain
                // refresh replaces a missing or nearly expired token.
                val renewed = try { if (rejected != null) source.renewAfterRejection(rejected) else source.refresh() }
                catch (cancellation: CancellationException) { throw cancellation }
                catch (error: Exception) {
                    if (error is ApiException && error.code == "needs_sign_in") terminalFailure(current, error.message, true)
                    else failConnection(current, (error as? ApiException)?.message ?: "Could not renew the session. Check your connection.")
                    return@launch
                }
                synchronized(lifecycleLock) {
                    if (current != generation.get() || !active) return@launch
                    // Recording the renewed token lets a second refusal of it end the connection
                    // instead of looping through renewals.
                    if (rejected != null) { rejectedToken = null; renewedToken = renewed }
                    connectSocket(current)
                }
            }
        }
    }

    private fun connectSocket(current: Int) {
        // OkHttp accepts the http(s) server URL for the WebSocket upgrade; the path api/websocket
        // is appended to the stored server URL.
        val url = session.value.serverUrl.toHttpUrl().newBuilder().addPathSegments("api/websocket").build()
        // Handshake watchdog; auth_ok cancels it.
        authJob = scope.launch {
            delay(requestTimeoutMs)
            if (current == generation.get() && !authenticated) failConnection(current, "The server did not respond. Check your network.")
        }
        socket = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            // Each callback only enqueues, stamped with the generation captured when the socket
            // was opened, so processing happens in the receive loop.
            override fun onMessage(webSocket: WebSocket, text: String) {
                inbound.trySend(Inbound.Frame(current, text))
            }

            // The server's close frame ends the connection; onClosed would only follow a close from this side.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Reported as a generic loss; failConnection() ignores it when the close was
                // started locally, because the generation was already bumped.
                inbound.trySend(Inbound.Closed(current, "Connection lost. Check your server and network."))
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A failure that comes with a response means the server answered the upgrade with
                // an HTTP status; without one the exception type picks the message.
                if (response != null) inbound.trySend(Inbound.Refused(current, response.code))
                else inbound.trySend(Inbound.Closed(current, describe(t)))
            }
        })
    }

    // Maps the failure type to a user-facing message; anything not listed falls through to the
    // generic connection-lost text.
    private fun describe(error: Throwable): String = when (error) {
        is SSLException, is GeneralSecurityException -> "Secure connection failed. Check the server certificate."
        is UnknownHostException -> "Server not found. Check the address and your network."
        is ConnectException -> "Could not reach the server. Check that Home Assistant is running."
        is SocketTimeoutException -> "The server did not respond. Check your network."
        else -> "Connection lost. Check your server and network."
    }

    // ── Receive dispatch (runs on the receive loop, stamped with its epoch) ────────

    // Socket callbacks hand their events to the single receive loop, each
    // stamped with the generation of the socket that produced it.
    private sealed class Inbound(val epoch: Int) {
        /**
         * A text frame from the socket, parsed to JSON only inside the receive loop.
         */
        class Frame(epoch: Int, val text: String) : Inbound(epoch)
        class Closed(epoch: Int, val message: String) : Inbound(epoch)
        class Refused(epoch: Int, val status: Int) : Inbound(epoch)
    }

    // Routes one parsed frame by its type; unknown types are ignored. Only auth and event handling
    // check the epoch here, while results are matched through the pending map.
    private fun receive(frame: JSONObject, epoch: Int) {
        when (frame.optString("type")) {
            "auth_required" -> scope.launch { authenticate(epoch) }
            "result" -> {
                // A result whose request already timed out or was failed has no pending entry and
                // is dropped.
                val deferred = pending.remove(frame.optInt("id")) ?: return
                if (frame.optBoolean("success")) {
                    // A missing or JSON-null result becomes an empty object, so a successful
                    // request never yields null.
                    deferred.complete(frame.opt("result")?.takeIf { it != JSONObject.NULL } ?: JSONObject())
                } else {
                    val error = frame.optJSONObject("error") ?: JSONObject()
                    // Blank error fields get fallback code and message, so callers can always
                    // branch on the code.
                    val code = error.optString("code").ifBlank { "unknown_error" }
                    val message = error.optString("message").ifBlank { "The request failed." }
                    deferred.completeExceptionally(ApiException(code, message))
                }
            }
            "auth_ok" -> {
                // A late auth_ok from a replaced socket is ignored.
                synchronized(lifecycleLock) {
                    if (epoch != generation.get()) return
                    // Cancelling authJob stops the handshake watchdog; the rejection bookkeeping
                    // is cleared because this token worked.
                    authenticated = true; rejectedToken = null; renewedToken = null; authJob?.cancel()
                }
                // Bootstrap runs as its own job so the receive loop keeps handling the result
                // frames it waits for.
                scope.launch { bootstrap(epoch) }
            }
            "auth_invalid" -> {
                // Yields the generation after the detach, which recoverAuth() must still match
                // before reopening.
                val current = synchronized(lifecycleLock) {
                    if (epoch != generation.get() || !active) return
                    val sent = sentToken
                    // The freshly renewed token was refused too: only a new sign-in helps.
                    if (sent != null && sent == renewedToken) {
                        terminalFailure(epoch, "Your sign-in is no longer valid. Sign in again.", true)
                        return
                    }
                    // The next renewal goes through renewAfterRejection with this token, and
                    // openSocket() will not reuse it.
                    rejectedToken = sent
                    // Fails pending requests and ends one-shot streams, but keeps active so the
                    // connection reopens after renewal.
                    detachSocket()
                    _session.value = _session.value.copy(phase = Phase.RECONNECTING, error = "Renewing the session.")
                    // Read after the detach's bump, so it is the epoch recoverAuth() must find
                    // unchanged.
                    generation.get()
                }
                // Renewal is launched instead of run inline so the receive loop is not blocked by
                // a token request.
                scope.launch { recoverAuth(current) }
            }
            "event" -> {
                val id = frame.optInt("id")
                // Events for wire ids that were never registered or were already removed are
                // dropped.
                val subscription = byWire[id] ?: return
                // Drops events from an older socket and from a wire id that a later activation of
                // the same subscription replaced.
                if (epoch != generation.get() || subscription.wireId != id) return
                val event = frame.optJSONObject("event") ?: JSONObject()
                // The first event after an activation that carries an "a" key is marked as the
                // snapshot; events without it leave the flag set.
                val snapshot = subscription.awaitingSnapshot && event.has("a")
                if (snapshot) subscription.awaitingSnapshot = false
                // Stamped with the receiving epoch so callbacks such as the entity snapshot waiter
                // can match it.
                subscription.deliver(event, snapshot, epoch)
                // A one-shot stream ends with its terminal event.
                if (!subscription.persistent && event.optString("type") in setOf("complete", "error", "done")) {
                    // Two-argument removes only act while the maps still hold this subscription
                    // object.
                    subscriptions.remove(subscription.handle, subscription)
                    byWire.remove(id, subscription)
                    subscription.stop()
                    // The server is told to stop sending in the background; a failure there is
                    // ignored.
                    scope.launch { optional { sendUnsubscribe(id, epoch) } }
                }
            }
        }
    }

    private suspend fun authenticate(epoch: Int) {
        // No token source means no auth frame is sent; the handshake watchdog then fails this
        // attempt.
        val source = tokens ?: return
        val rejected = rejectedToken
        // A pending rejection is answered with a renewal; otherwise accessToken() supplies the
        // current token.
        val token = try { if (rejected != null) source.renewAfterRejection(rejected) else source.accessToken() }
            catch (cancellation: CancellationException) { throw cancellation }
            catch (error: Exception) {
                if (error is ApiException && error.code == "needs_sign_in") terminalFailure(epoch, error.message, true)
                else failConnection(epoch, (error as? ApiException)?.message ?: "Could not renew the session. Check your connection.")
                return
            }
        synchronized(lifecycleLock) {
            if (epoch != generation.get() || !active) return
            // Only the rejection that started this renewal is cleared, so a newer rejection
            // recorded meanwhile is kept.
            if (rejected != null && rejectedToken == rejected) { rejectedToken = null; renewedToken = token }
            // Recorded so an auth_invalid reply can tell whether the renewed token itself was
            // refused.
            sentToken = token
            // The frame goes to whatever socket is current under the lock, which the epoch check
            // ties to this generation.
            socket?.send(JSONObject().put("type", "auth").put("access_token", token).toString())
        }
    }

    private suspend fun recoverAuth(current: Int) {
        // The token source may have been dropped by a disconnect while the renewal was scheduled.
        val source = tokens ?: return
        val rejected = rejectedToken
        // Same renewal rules as openSocket(): renewAfterRejection for a refused token, refresh
        // otherwise.
        val fresh = try { if (rejected != null) source.renewAfterRejection(rejected) else source.refresh() }
            catch (cancellation: CancellationException) { throw cancellation }
            catch (error: Exception) {
                if (error is ApiException && error.code == "needs_sign_in") terminalFailure(current, error.message, true)
                else failConnection(current, (error as? ApiException)?.message ?: "Could not renew the session. Check your connection.")
                return
            }
        synchronized(lifecycleLock) {
            if (current != generation.get() || !active) return
            // openSocket() starts a new generation; with rejectedToken cleared it applies the
            // normal freshness check to the cached token.
            rejectedToken = null; renewedToken = fresh; openSocket()
        }
    }

    // ── Bootstrap ─────────────────────────────────────────────────────────────

    private suspend fun bootstrap(current: Int) {
        // Any failure below except cancellation ends in failConnection() for this generation, so
        // bootstrap either completes or schedules a reconnect.
        try {
            // The user account is required; without it the connection counts as failed.
            val user = sendRaw("auth/current_user", JSONObject(), current) as? JSONObject
                ?: throw ApiException("bad_response", "Home Assistant did not return your user account.")
            val admin = user.optBoolean("is_admin"); val name = user.optString("name").ifBlank { "Home Assistant user" }
            val userId = user.optString("id")
            synchronized(lifecycleLock) {
                if (current != generation.get() || !active) return
                // The admin flag is set before the diary steps so requireAdmin() sees it.
                isAdmin = admin; stableJob?.cancel()
                // A connection that stays up resets the backoff.
                stableJob = scope.launch {
                    delay(stableAfterMs)
                    // Reset only if the same socket is still current and bootstrap has finished.
                    synchronized(lifecycleLock) { if (current == generation.get() && active && ready) attempt = 0 }
                }
            }
            // Config is optional; a failed read leaves the version empty and the server treated as
            // started.
            val config = optional { sendRaw("get_config", JSONObject(), current) as? JSONObject }
            val haVersion = config?.optString("version") ?: ""
            val starting = isStarting(config)
            // The internal entity subscription is created once per connect() and reused after
            // reconnects, so entityStore keeps one feed.
            val snapshot = subscriptions.values.firstOrNull { it.internal && it.type == "subscribe_entities" }
                ?: register(Subscription(handles.incrementAndGet(), "subscribe_entities", JSONObject(), true, true, Dispatchers.Default) { event, isSnapshot, deliveryEpoch ->
                    entityStore.apply(event, isSnapshot)
                    // A snapshot on the epoch the waiter was set for releases the reconnect gate;
                    // snapshots of other epochs leave it alone.
                    if (isSnapshot) synchronized(lifecycleLock) {
                        val waiter = entitySnapshotWaiter
                        if (waiter != null && waiter.first == deliveryEpoch) { entitySnapshotWaiter = null; waiter.second.complete(Unit) }
                    }
                })
            // After a reconnect the entity states must be fresh before the connection counts as ready.
            val snapshotGate = synchronized(lifecycleLock) { if (current != generation.get() || !active) return; if (session.value.hasConnected) CompletableDeferred<Unit>().also { entitySnapshotWaiter = current to it } else null }
            try {
                // On a reconnect the subscribe reply and the snapshot must both arrive within
                // requestTimeoutMs, or bootstrap fails with a timeout.
                if (snapshotGate == null) activate(snapshot, current)
                else if (withTimeoutOrNull(requestTimeoutMs) { activate(snapshot, current); snapshotGate.await(); true } != true) {
                    throw ApiException("timeout", "Home Assistant did not send fresh entity states in time.")
                }
            } catch (error: ApiException) {
                // A first connection tolerates a refused entity subscription.
                if (snapshotGate != null || error.code == "disconnected" || error.code == "timeout") throw error
            } finally {
                // Clears the waiter only if it is still this bootstrap's gate, leaving one a newer
                // bootstrap may have installed.
                synchronized(lifecycleLock) { if (entitySnapshotWaiter?.second === snapshotGate) entitySnapshotWaiter = null }
            }
            var diaryVersion = ""
            var diaryReady = false
            var diaryPending: Subscription? = null
            // Diary setup only happens for administrators; others always end with diaryAvailable
            // false.
            if (admin) {
                diaryVersion = optional { fetchManifestVersion(current) } ?: ""
                // Like the entity feed, the diary subscription survives reconnects and forwards
                // every event to changes.
                val diary = subscriptions.values.firstOrNull { it.internal && it.type == "grow_diary/subscribe" }
                    ?: register(Subscription(handles.incrementAndGet(), "grow_diary/subscribe", JSONObject(), true, true, Dispatchers.Default) { event, _, _ -> _changes.emit(event) })
                // Transport failures abort bootstrap; any other refusal leaves diaryReady false
                // and the subscription kept for probing.
                diaryReady = try { activate(diary, current); true } catch (error: ApiException) {
                    if (error.code == "disconnected" || error.code == "timeout") throw error
                    // The diary backend may not be reachable yet; it is probed later.
                    diaryPending = diary
                    false
                }
            }
            // Re-activate the caller's persistent subscriptions on the new socket.
            for (subscription in subscriptions.values.toList()) {
                // One-shot streams never reach here after a detach, and internal subscriptions
                // were activated above.
                if (!subscription.persistent || subscription.internal) continue
                try { activate(subscription, current) } catch (error: ApiException) {
                    // A transport failure aborts the whole bootstrap, which then reconnects and
                    // tries again.
                    if (error.code == "disconnected" || error.code == "timeout") throw error
                    // closed means the caller unsubscribed meanwhile; any other refusal removes
                    // the subscription and tells the caller through an error event before closing
                    // it.
                    if (error.code != "closed") {
                        subscriptions.remove(subscription.handle, subscription)
                        subscription.deliver(JSONObject().put("type", "error").put("code", error.code).put("message", error.message))
                        subscription.stop()
                    }
                }
            }
            synchronized(lifecycleLock) {
                if (current != generation.get() || !active) return
                // The previous diaryAvailable is captured before the session is replaced below.
                ready = true; reopening = false; val diaryAvailable = session.value.diaryAvailable
                if (diaryReady) beginAiRead(current, userId)
                // Example: diary was available before and is refused now, so diaryAvailable stays
                // true while the probe runs; without an earlier success it is false.
                _session.value = _session.value.copy(
                    phase = Phase.CONNECTED, version = diaryVersion, userName = name, userId = userId, error = null,
                    hasConnected = true, isAdmin = admin, diaryAvailable = diaryReady || (diaryPending != null && diaryAvailable),
                    needsSignIn = false, haVersion = haVersion,
                )
                // A refused diary subscription is retried in the background while the
                // diary was known before or Home Assistant is still starting.
                val probe = diaryPending
                // A probe from an earlier bootstrap is cancelled before the new one starts.
                if (probe != null && (diaryAvailable || starting)) { diaryProbeJob?.cancel(); diaryProbeJob = scope.launch { probeDiary(probe, current) } }
            }
            // The AI read runs outside bootstrap, so the connection is already usable while it
            // loads.
            if (diaryReady) scope.launch { readBootstrapAi(current) }
        } catch (cancellation: CancellationException) { throw cancellation }
        catch (error: Exception) {
            // A failure after the generation changed is ignored; failConnection() also ignores an
            // inactive gateway.
            if (current == generation.get()) failConnection(current, error.message ?: "Could not finish connecting.")
        }
    }

    // A null config counts as started, so a failed config read never delays giving up on the
    // diary.
    private fun isStarting(config: JSONObject?): Boolean = when (config?.optString("state")) {
        "NOT_RUNNING", "STARTING" -> true
        else -> false
    }

    // Retries the diary subscription with growing delays until it succeeds, the connection
    // changes, or refusals show the diary is absent.
    private suspend fun probeDiary(subscription: Subscription, current: Int) {
        var index = 0; var failures = 0; var subscribed = false
        // index only advances on a refused activation, so at most 40 refusals are waited out.
        while (index < DIARY_PROBE_MAX_ATTEMPTS) {
            // With the defaults the waits run 5 s, 10 s, 20 s and then 30 s for every further try.
            delay(diaryProbeDelaysMs[minOf(index, diaryProbeDelaysMs.lastIndex)])
            if (current != generation.get() || !active) return
            // The server state is read before each try so refusals while it is still starting do
            // not count.
            val starting = isStarting(optional { sendRaw("get_config", JSONObject(), current) as? JSONObject })
            try { activate(subscription, current); subscribed = true; break }
            catch (cancellation: CancellationException) { throw cancellation }
            catch (error: Exception) {
                // Non-API errors, transport errors and a closed subscription end the probe
                // silently and leave the session as it is.
                if (error !is ApiException || error.code == "disconnected" || error.code == "timeout" || error.code == "closed") return
                // Only refusals from a started Home Assistant count toward giving up.
                if (!starting && ++failures >= DIARY_PROBE_SETTLED_ATTEMPTS) break
                // Example: a started server refusing three times after the 5 s, 10 s and 20 s
                // waits reaches the settled limit and the probe gives up.
                index += 1
            }
        }
        // Giving up clears diaryAvailable so observers stop offering diary features.
        if (!subscribed) {
            synchronized(lifecycleLock) {
                if (current != generation.get() || !active) return
                _session.value = _session.value.copy(diaryAvailable = false)
            }
            return
        }
        // Keeps a version bootstrap already read; otherwise reads the manifest now, or leaves it
        // empty.
        val version = _session.value.version.ifBlank {
            optional { fetchManifestVersion(current) } ?: ""
        }
        synchronized(lifecycleLock) {
            if (current != generation.get() || !active) return
            beginAiRead(current)
            _session.value = _session.value.copy(version = version, diaryAvailable = true)
        }
        // The diary became reachable after bootstrap: ask every observer to resync.
        _changes.emit(JSONObject().put("type", "changed").put("kinds", JSONArray(RitiRepository.RESYNC_KINDS)).put("ts", System.currentTimeMillis() / 1000).put("resync", true))
        // Runs after the resync notice, so the AI configuration loads only once the diary is known
        // to be reachable.
        readBootstrapAi(current)
    }

    // Marks the AI configuration as loading; bootstrap passes userId explicitly because the
    // session does not hold the new user yet.
    private fun beginAiRead(current: Int, userId: String = session.value.userId) {
        synchronized(lifecycleLock) {
            if (current != generation.get() || !active) return
            // A local copy with the new user id, so belongsTo() judges the previous configuration
            // against the user who just signed in.
            val session = _session.value.copy(userId = userId)
            val existing = _aiConfiguration.value
            aiRevision += 1
            // The previous configuration is kept while loading only when it belongs to the same
            // session, so another server's or user's settings are never shown.
            _aiConfiguration.value = AiConfiguration(
                session.serverUrl, session.userId, session.isDemo,
                if (existing.belongsTo(session)) existing.config else null, loading = true, revision = aiRevision,
            )
        }
    }

    private suspend fun readBootstrapAi(current: Int) {
        // Uses the longer get_ai timeout from COMMAND_TIMEOUTS_MS; a failed read yields null and
        // marks the configuration failed below.
        val config = optional { sendRaw("grow_diary/config/get_ai", JSONObject(), current, timeoutFor("grow_diary/config/get_ai")) }
        applyLimits(config, current)
        synchronized(lifecycleLock) {
            if (current != generation.get() || !active) return
            // The read ended without a configuration.
            if (_aiConfiguration.value.loading) {
                aiRevision += 1
                // A read that applied nothing leaves loading set, which is turned into failed with
                // a new revision.
                _aiConfiguration.value = _aiConfiguration.value.copy(loading = false, revision = aiRevision, failed = true)
            }
        }
    }

    // The effective upload and message limits ride on config/get_ai; replies
    // without them leave the current limits in place.
    private fun applyLimits(config: Any?, current: Int) {
        // Only object replies can carry limits or configuration.
        val obj = config as? JSONObject ?: return
        // A reply with either limit field updates both limits; UploadLimits decides the value for
        // a missing one.
        val hasLimits = obj.has("max_upload_mb") || obj.has("max_message_chars")
        // A reply with neither limits nor provider_mode is not treated as a configuration.
        if (!hasLimits && !obj.has("provider_mode")) return
        synchronized(lifecycleLock) {
            if (current != generation.get() || !active) return
            // Both limits change together under the lock.
            if (hasLimits) { maxUploadMb = UploadLimits.uploadMb(obj); messageCharsLimit = UploadLimits.messageChars(obj) }
            val session = _session.value; aiRevision += 1
            // Publishes a copy made from the reply's text, so later changes to the reply object do
            // not reach observers.
            _aiConfiguration.value = AiConfiguration(session.serverUrl, session.userId, session.isDemo, JSONObject(obj.toString()), revision = aiRevision)
        }
    }

    // ── Subscriptions ─────────────────────────────────────────────────────────

    private fun register(subscription: Subscription): Subscription { subscriptions[subscription.handle] = subscription; return subscription }
    // Turns any failure except cancellation into null; cancellation is rethrown so a cancelled
    // scope still stops the caller.
    private suspend fun <T> optional(block: suspend () -> T): T? = try { block() } catch (cancellation: CancellationException) { throw cancellation } catch (error: Exception) { null }

    // ── State transitions ─────────────────────────────────────────────────────

    private fun terminalFailure(current: Int, message: String, needsSignIn: Boolean) {
        // Ends the connection for good; only connect() can start another.
        synchronized(lifecycleLock) {
            // A failure reported for a replaced socket is ignored.
            if (current != generation.get()) return
            // Same reset as disconnect(), but the session keeps its server and user fields so the
            // error can be shown against them.
            active = false; paused = false; reopening = false; ready = false; authenticated = false; isAdmin = false; generation.incrementAndGet()
            // cancel() drops the socket without a close handshake.
            reconnectJob?.cancel(); authJob?.cancel(); stableJob?.cancel(); diaryProbeJob?.cancel(); socket?.cancel(); socket = null
            // A refused sign-in drops this connection's token source.
            if (needsSignIn) tokens = null
            // Waiters get an unauthorized error carrying the same message the session shows.
            failPending(ApiException("unauthorized", message))
            // Subscriptions are closed without an error event, and entity states are dropped.
            subscriptions.values.forEach { it.stop() }; subscriptions.clear(); byWire.clear(); entityStore.clear()
            // hasConnected is cleared so a later connect() starts as a first connection.
            _session.value = _session.value.copy(phase = Phase.ERROR, error = message, hasConnected = false, needsSignIn = needsSignIn)
        }
    }

    // Tears down the current socket and fails its pending work without ending
    // the connection; the caller decides the next phase.
    private fun detachSocket() {
        // Bumping the generation first makes every late frame, close event and job of the old
        // socket stale; callers hold lifecycleLock.
        generation.incrementAndGet(); ready = false; authenticated = false; authJob?.cancel(); stableJob?.cancel(); diaryProbeJob?.cancel(); socket?.cancel(); socket = null
        // An AI read in progress ends with its socket.
        val ai = _aiConfiguration.value
        // Observers see the interrupted AI read as failed with a new revision instead of loading
        // forever.
        if (ai.loading) { aiRevision += 1; _aiConfiguration.value = ai.copy(loading = false, revision = aiRevision, failed = true) }
        // Every waiting request fails with disconnected, so callers know to check the server state
        // before retrying.
        failPending(ApiException("disconnected", "Connection interrupted. Check the latest server state before retrying."))
        // Only one-shot streams are removed; persistent ones keep their handle and are
        // re-activated by the next bootstrap.
        val normal = subscriptions.values.filter { !it.persistent }
        // Clearing byWire makes any event still routed to an old wire id drop.
        normal.forEach { subscriptions.remove(it.handle, it) }; byWire.clear()
        // wireId 0 marks persistent subscriptions as inactive until the next activation sets it
        // again.
        subscriptions.values.forEach { it.wireId = 0 }
        // One-shot streams cannot be resumed on a new socket; end them here.
        normal.forEach { it.deliver(JSONObject().put("type", "error").put("code", "disconnected").put("message", "Connection interrupted. Your reply may still be running; reopen the conversation to recover it.")); it.stop() }
    }

    // Detaches the socket and either schedules a reconnect with backoff or gives up with ERROR.
    private fun failConnection(current: Int, message: String) {
        synchronized(lifecycleLock) {
            // Reports for an inactive gateway or a replaced socket are ignored, so each socket
            // fails at most once.
            if (!active || current != generation.get()) return
            detachSocket(); reopening = false; val currentState = _session.value
            // Once connected, every loss reconnects; before that, with maxInitialAttempts 4,
            // failures at attempts 0, 1 and 2 retry and the fourth failure is final.
            if (currentState.hasConnected || attempt + 1 < maxInitialAttempts) {
                _session.value = currentState.copy(phase = Phase.RECONNECTING, error = message)
                reconnectJob?.cancel()
                // The index is capped at the last entry; with the default jitter a 5 000 ms delay
                // becomes 4 000 to 6 000 ms, and every loss from the fifth on waits about 30 s.
                val waitMs = jitter(reconnectDelaysMs[minOf(attempt, reconnectDelaysMs.lastIndex)])
                // The epoch is read after the detach's bump, so the reconnect only runs if nothing
                // else changed the connection meanwhile.
                attempt += 1; val epoch = generation.get()
                reconnectJob = scope.launch {
                    delay(waitMs)
                    // A retryNow() or disconnect() during the wait changes the generation and this
                    // reconnect does nothing.
                    synchronized(lifecycleLock) { if (epoch == generation.get()) openSocket() }
                }
                return
            }
            // The initial attempts are exhausted: the gateway goes inactive, so only connect() can
            // try again.
            active = false; _session.value = currentState.copy(phase = Phase.ERROR, error = message)
        }
    }

    // Callers hold lifecycleLock; the entity snapshot gate is failed along with every pending
    // request.
    private fun failPending(error: Exception) {
        // A reconnect bootstrap waiting on the snapshot gate gets the error at once instead of
        // waiting out its timeout.
        entitySnapshotWaiter?.second?.completeExceptionally(error); entitySnapshotWaiter = null
        pending.values.forEach { it.completeExceptionally(error) }; pending.clear()
    }

    // ── Request/response ──────────────────────────────────────────────────────

    private suspend fun sendFrame(build: (Int) -> JSONObject, subscription: Subscription? = null, expectedEpoch: Int = generation.get(), timeoutMs: Long = requestTimeoutMs, requireReady: Boolean = false): Any {
        // The array carries the id assigned inside the lock out to the finally below.
        val deferred = CompletableDeferred<Any>(); val id = intArrayOf(0)
        // The mutex orders senders; the monitor inside it is released before any suspension.
        sending.withLock {
            synchronized(lifecycleLock) {
                // The request is bound to one socket generation; after any lifecycle change it
                // fails instead of going to a new socket.
                if (generation.get() != expectedEpoch || !active) throw ApiException("disconnected", "The connection changed. Check the latest state before retrying.")
                if (requireReady && !ready) throw ApiException("disconnected", "Reconnecting to Home Assistant. Try again in a moment.")
                // A subscription removed by unsubscribe() while this waited is reported as closed
                // rather than reactivated.
                val current = socket ?: throw ApiException("disconnected", "Connect to Home Assistant first."); if (subscription != null && subscriptions[subscription.handle] !== subscription) throw ApiException("closed", "This subscription was closed.")
                // The pending entry and the subscription's wire fields are set before sending, so
                // a reply or event that arrives at once already finds them.
                id[0] = frameId.incrementAndGet(); val frame = build(id[0]); pending[id[0]] = deferred; if (subscription != null) { subscription.wireId = id[0]; subscription.wireEpoch = expectedEpoch; subscription.awaitingSnapshot = true; byWire[id[0]] = subscription }
                // When OkHttp does not enqueue the frame, both registrations are undone before
                // failing.
                if (!current.send(frame.toString())) { pending.remove(id[0]); if (subscription != null) { byWire.remove(id[0], subscription); subscription.wireId = 0 }; throw ApiException("disconnected", "The connection is no longer available.") }
                Unit
            }
        }
        // A timeout becomes an ApiException with code timeout; the finally removes the entry, so a
        // late reply is dropped in receive().
        return try { withTimeout(timeoutMs) { deferred.await() } } catch (error: TimeoutCancellationException) { throw ApiException("timeout", "The server did not respond in time. Check the latest state before retrying.") }
        finally { pending.remove(id[0], deferred) }
    }

    // Plain command with the standard envelope; without an epoch it binds to the generation at
    // call time.
    private suspend fun sendRaw(type: String, payload: JSONObject, expectedEpoch: Int = generation.get(), timeoutMs: Long = requestTimeoutMs): Any =
        sendFrame({ id -> CommandPolicy.envelope(id, type, payload) }, null, expectedEpoch, timeoutMs)

    // The subscription field names the wire id of the activation being ended, not a handle.
    private suspend fun sendUnsubscribe(wireId: Int, expectedEpoch: Int = generation.get()): Any =
        sendFrame({ id -> JSONObject().put("id", id).put("type", "unsubscribe_events").put("subscription", wireId) }, null, expectedEpoch)

    // Sends the subscribe frame on the given epoch; a failure clears the wire registration only if
    // it was made by this attempt.
    private suspend fun activate(subscription: Subscription, epoch: Int) {
        try { sendFrame({ id -> CommandPolicy.envelope(id, subscription.type, subscription.data) }, subscription, epoch) } catch (error: Exception) { if (subscription.wireEpoch == epoch && subscription.wireId > 0) { byWire.remove(subscription.wireId, subscription); subscription.wireId = 0 }; throw error }
    }

    // Returns once ready or throws disconnected; a paused connection is reopened as a side effect.
    private suspend fun awaitReady() {
        // The common case costs one volatile read.
        if (ready) return
        // Any socket work while paused reopens the connection, so a background-paused app recovers
        // on first use.
        if (paused) retryNow()
        val current = _session.value
        // A resuming or reconnecting transport gets a short grace before failing.
        val grace = maxOf(reconnectGraceMs, if (reopening) reopenGraceMs else reconnectGraceMs)
        // Waits only while reconnecting or while connecting after an earlier success; a first
        // CONNECTING fails at once. Readiness is polled every 50 ms.
        if (current.phase == Phase.RECONNECTING || current.phase == Phase.CONNECTING && current.hasConnected) withTimeoutOrNull(grace) { while (!ready) delay(50) }
        // The message tells a temporary reconnect apart from never having connected.
        if (!ready) throw ApiException("disconnected", if (current.phase == Phase.RECONNECTING || current.phase == Phase.CONNECTING && current.hasConnected) "Reconnecting to Home Assistant. Try again in a moment." else "Connect to Home Assistant first.")
    }

    // Set during bootstrap from the user's is_admin flag and cleared on disconnect and terminal
    // failure.
    private fun requireAdmin() { if (!isAdmin) throw ApiException("unauthorized", "Administrator access is required for the diary.") }

    // Counted under the lifecycle lock so pause() never misses work that is starting.
    private suspend fun <T> socketWork(block: suspend () -> T): T { synchronized(lifecycleLock) { socketInFlight.incrementAndGet() }; return try { block() } finally { socketInFlight.decrementAndGet() } }

    // Example: get_ai with the default 30 s timeout gets 120 s; an unlisted command gets
    // requestTimeoutMs; a requestTimeoutMs larger than the table entry wins.
    internal fun timeoutFor(type: String): Long = COMMAND_TIMEOUTS_MS[type]?.let { maxOf(it, requestTimeoutMs) } ?: requestTimeoutMs

    // ── Gateway conformance ───────────────────────────────────────────────────

    override suspend fun call(name: String, data: JSONObject): Any {
        // CommandPolicy.type supplies the wire type, which also selects the admin check and
        // timeout below.
        val type = CommandPolicy.type(name)
        // Counted as socket work for its whole duration, including the wait for readiness.
        return socketWork { dispatchCall(type, data) }
    }

    // Waits for readiness, checks diary rights, then sends on the epoch read once so a socket
    // change fails the call.
    private suspend fun dispatchCall(type: String, data: JSONObject): Any {
        awaitReady()
        if (CommandPolicy.isDiary(type)) requireAdmin()
        // Read after awaitReady() so the request is bound to the socket that just became ready.
        val epoch = generation.get()
        val result = sendRaw(type, data, epoch, timeoutFor(type))
        // Both AI configuration reads and writes return the effective limits, which are applied to
        // this epoch.
        if (type == "grow_diary/config/get_ai" || type == "grow_diary/config/set_ai") applyLimits(result, epoch)
        return result
    }

    // ServicePolicy.check runs before any waiting or counting, so a refused service call never
    // touches the socket.
    override suspend fun callService(domain: String, service: String, entityId: String, data: JSONObject): JSONObject {
        ServicePolicy.check(domain, service, entityId, data)
        return socketWork {
            awaitReady()
            sendServiceCall(domain, service, entityId, data)
        }
    }

    private suspend fun sendServiceCall(domain: String, service: String, entityId: String, data: JSONObject): JSONObject {
        // The epoch comes from a ready, active connection under the lock; otherwise the call fails
        // before sending.
        val epoch = synchronized(lifecycleLock) { if (!active || !ready) throw ApiException("disconnected", "Connect to Home Assistant before changing devices."); generation.get() }
        // requireReady makes sendFrame refuse too if the connection stopped being ready while this
        // waited for the mutex.
        val result = sendFrame({ id -> CommandPolicy.serviceEnvelope(id, domain, service, entityId, data) }, expectedEpoch = epoch, requireReady = true)
        return result as? JSONObject ?: JSONObject()
    }

    // Reads the grow_diary integration's manifest version; null only when the reply is not an
    // object.
    private suspend fun fetchManifestVersion(epoch: Int): String? {
        val payload = org.json.JSONObject().put("integration", "grow_diary")
        return (sendRaw("manifest/get", payload, epoch) as? org.json.JSONObject)?.optString("version")
    }

    override suspend fun history(entityIds: List<String>, startMs: Long, endMs: Long): Map<String, List<HistoryPoint>> {
        // An empty id list returns an empty map without any request.
        if (entityIds.isEmpty()) return emptyMap(); val payload = HistoryCodec.request(entityIds, startMs, endMs)
        // HistoryCodec builds the request and turns the reply into per-entity points for the
        // requested ids.
        return socketWork { awaitReady(); HistoryCodec.parse(sendRaw("history/history_during_period", payload), entityIds) }
    }

    // Counted as socket work only until the subscribe reply arrives, not for the subscription's
    // lifetime.
    private suspend fun subscribe(type: String, data: JSONObject, persistent: Boolean, callback: (JSONObject) -> Unit): Int = socketWork { subscribeNow(type, data, persistent, callback) }

    // Registers a caller subscription and activates it; on success the handle is the caller's key
    // for unsubscribe().
    private suspend fun subscribeNow(type: String, data: JSONObject, persistent: Boolean, callback: (JSONObject) -> Unit): Int {
        awaitReady()
        if (CommandPolicy.isDiary(type)) requireAdmin()
        val epoch = generation.get()
        // The data is copied through its text so later changes by the caller do not alter what
        // reconnects resend.
        val subscription = Subscription(handles.incrementAndGet(), type, JSONObject(data.toString()), persistent, false, callbackDispatcher) { event, _, _ -> callback(event) }
        // Registered before sending, because sendFrame refuses a subscription that is not in the
        // map.
        subscriptions[subscription.handle] = subscription
        try {
            sendFrame({ id -> CommandPolicy.envelope(id, subscription.type, subscription.data) }, subscription, epoch)
        } catch (error: Exception) {
            // Removing it first keeps bootstrap from reactivating a subscription whose caller saw
            // it fail.
            subscriptions.remove(subscription.handle, subscription)
            subscription.stop()
            // wireId above 0 means the subscribe frame reached the socket, so the server may
            // already have started it.
            val wireId = subscription.wireId; val wireEpoch = subscription.wireEpoch
            if (wireId > 0) {
                byWire.remove(wireId, subscription)
                // The unsubscribe targets the epoch the frame went out on and fails quietly if
                // that socket is gone.
                scope.launch { optional { sendUnsubscribe(wireId, wireEpoch) } }
            }
            throw error
        }
        return subscription.handle
    }

    // Non-persistent: it ends with its complete, error or done event or with a socket loss, and
    // pause() refuses while it is open.
    override suspend fun stream(data: JSONObject, onEvent: (JSONObject) -> Unit): Int =
        subscribe("grow_diary/chat/stream", data, false, onEvent)

    @Throws(ApiException::class, JSONException::class)
    override suspend fun subscribeEntities(ids: List<String>, onEvent: (JSONObject) -> Unit): Int {
        // Example: 0 ids or 251 ids are rejected before any request.
        if (ids.isEmpty() || ids.size > 250) throw ApiException("invalid_input", "Subscribe to between 1 and 250 entities at a time.")
        val data = JSONObject().put("entity_ids", JSONArray(ids))
        // Persistent, so it is re-activated after every reconnect.
        return subscribe("subscribe_entities", data, true, onEvent)
    }

    override suspend fun unsubscribe(handle: Int) {
        // An unknown or already removed handle is a no-op.
        val subscription = subscriptions.remove(handle) ?: return
        // Closing the queue stops callbacks at once, before the server confirms the unsubscribe.
        subscription.stop()
        val wireId = subscription.wireId; val wireEpoch = subscription.wireEpoch
        if (wireId > 0) {
            byWire.remove(wireId, subscription)
            // Waits for the server's reply here, but any failure is ignored, since the local side
            // is already gone.
            optional { sendUnsubscribe(wireId, wireEpoch) }
        }
    }

    // ── Authorized HTTP ───────────────────────────────────────────────────────

    internal suspend fun bearer(): String {
        // No token source or no token means the user must sign in again.
        val source = tokens ?: throw ApiException("unauthorized", "Sign in again.")
        // The token is read fresh for every HTTP request, not taken from the socket's auth.
        return source.accessToken() ?: throw ApiException("unauthorized", "Sign in again.")
    }

    internal suspend fun renewedBearer(rejected: String): String {
        val source = tokens ?: throw ApiException("unauthorized", "Sign in again.")
        return source.renewAfterRejection(rejected) ?: throw ApiException("unauthorized", "Sign in again.")
    }

    // OkHttp's blocking execute runs on the IO dispatcher so callers never block their own thread.
    private suspend fun execute(call: Call): Response = withContext(Dispatchers.IO) { call.execute() }

    // Counts HTTP work so pause() refuses while a transfer runs.
    private suspend fun <T> httpWork(block: suspend () -> T): T { httpInFlight.incrementAndGet(); return try { block() } finally { httpInFlight.decrementAndGet() } }

    // Sends the request with the current bearer; a single 401 renews the
    // rejected token and repeats the request once.
    private suspend fun <T> authorized(client: OkHttpClient, build: (String) -> Request, read: suspend (Response) -> T): T {
        // Example: a first 401 renews the refused token and repeats the request; a second 401
        // falls through to http_error.
        var token = bearer()
        var retried = false
        while (true) {
            // Each attempt builds a new request, and with it a new body, for the current token.
            val call = client.newCall(build(token))
            var refused = false
            // Cancelling the coroutine cancels the OkHttp call, so a blocked execute returns.
            val value = withCancellableCall(call) {
                execute(call).use { response ->
                    when {
                        // Only the first 401 is treated as a refusal; the response is closed by
                        // use before the token is renewed.
                        response.code == 401 && !retried -> { refused = true; null }
                        // Any other non-success status fails without reading the body.
                        !response.isSuccessful -> throw ApiException("http_error", "Home Assistant answered with HTTP ${response.code}.")
                        else -> read(response)
                    }
                }
            }
            // The value is only the read result here, since refused is false.
            @Suppress("UNCHECKED_CAST")
            if (!refused) return value as T
            // Marks the renewal as used so a second 401 ends the loop with an error.
            retried = true
            // Renews the exact token that was refused.
            token = renewedBearer(token)
        }
    }

    // The in-memory bytes give a known size, so the size checks apply before anything is sent.
    override suspend fun upload(bytes: ByteArray, name: String, mime: String, eventId: String?, subjectId: String?): JSONObject =
        uploadFrom(name, mime, bytes.size.toLong(), { bytes.inputStream() }, eventId, subjectId)

    // Counted for pause() for the whole upload.
    override suspend fun uploadFrom(
        name: String, mime: String, size: Long?, openInput: () -> InputStream,
        eventId: String?, subjectId: String?,
    ): JSONObject = httpWork { uploadNow(name, mime, size, openInput, eventId, subjectId) }

    private suspend fun uploadNow(
        name: String, mime: String, size: Long?, openInput: () -> InputStream,
        eventId: String?, subjectId: String?,
    ): JSONObject {
        // Needs a ready connection and administrator rights.
        awaitReady(); requireAdmin()
        // UploadLimits picks the per-type limit in megabytes, which MB turns into a byte cap.
        val limitMb = UploadLimits.limitMb(mime, maxUploadMb)
        val cap = limitMb * UploadLimits.MB
        // A known size of zero or less is refused; an unknown size is checked while streaming.
        if (size != null && size <= 0) throw ApiException("invalid_input", "The file is empty.")
        if (size != null && size > cap) throw ApiException("too_large", UploadLimits.tooLargeMessage(mime, limitMb))
        // HEIC and HEIF are refused by MIME type or by file extension, ignoring case.
        if (mime.equals("image/heic", true) || mime.equals("image/heif", true) || name.endsWith(".heic", true) || name.endsWith(".heif", true)) {
            throw ApiException("unsupported_media", "Convert HEIC photos to JPEG before uploading.")
        }
        // Uploads tied to an event go to the upload route; others go to chat-upload.
        val base = session.value.serverUrl.toHttpUrl().newBuilder().addPathSegments(if (eventId == null) "api/grow_diary/media/chat-upload" else "api/grow_diary/media/upload")
        eventId?.let { base.addQueryParameter("event_id", it) }
        subjectId?.let { base.addQueryParameter("subject_id", it) }
        // Captured here because writeTo runs on an OkHttp thread without this coroutine's context.
        val job = coroutineContext[Job]
        // The name is cut to 255 characters and URL-encoded, with the plus that URLEncoder writes
        // for a space turned into %20.
        val encodedName = URLEncoder.encode(name.take(255), "UTF-8").replace("+", "%20")
        return authorized(mediaHttp, { token ->
            val body = object : RequestBody() {
                override fun contentType() = mime.toMediaTypeOrNull()
                // -1 tells OkHttp the length is unknown.
                override fun contentLength() = size ?: -1L
                // Opens a new stream each time it is called, so a repeated request after a 401
                // sends the whole file again.
                override fun writeTo(sink: BufferedSink) {
                    // An unknown-length source stops as soon as it passes the cap.
                    openInput().use { input ->
                        val buf = ByteArray(64 * 1024); var sent = 0L
                        while (true) {
                            // Stops a cancelled upload between chunks with a cancellation
                            // exception.
                            job?.ensureActive()
                            val n = input.read(buf); if (n < 0) break
                            sent += n
                            // Checked before writing; example: with a 10 MB cap, the chunk that
                            // first brings the total past the cap is thrown before it is written.
                            if (sent > cap) throw ApiException("too_large", UploadLimits.tooLargeMessage(mime, limitMb))
                            sink.write(buf, 0, n)
                        }
                    }
                }
            }
            // The header carries the encoded file name; the reply body is parsed as a JSON object.
            Request.Builder().url(base.build()).header("Authorization", "Bearer $token")
                .header("X-File-Name", encodedName).post(body).build()
        }) { response -> JSONObject(response.body?.string().orEmpty()) }
    }

    // ── Bearer-gated downloads ────────────────────────────────────────────

    // The bearer is only sent to URLs on the configured Home Assistant origin.

    override suspend fun download(path: String): ByteArray {
        // In-memory downloads are capped at 32 MiB.
        val sink = ByteArrayOutputStream()
        // A download that passes the cap fails with too_large and no bytes are returned.
        transfer(path, sink, maxBytes = 32L * 1024 * 1024)
        return sink.toByteArray()
    }

    // Streams without a size cap and returns the number of bytes written.
    override suspend fun downloadTo(path: String, output: OutputStream): Long =
        transfer(path, output, maxBytes = Long.MAX_VALUE)

    private suspend fun transfer(path: String, output: OutputStream, maxBytes: Long): Long =
        httpWork { transferNow(path, output, maxBytes) }

    private suspend fun transferNow(path: String, output: OutputStream, maxBytes: Long): Long {
        awaitReady(); requireAdmin()
        // safeServerLink returns null for any address not on the configured server, which is
        // refused.
        val link = safeServerLink(session.value.serverUrl, path)?.toHttpUrl()
            ?: throw ApiException("invalid_url", "The download address does not belong to your Home Assistant server.")
        // Only Grow Diary media and symptom exports, never other same-origin paths.
        val rawPath = link.encodedPath
        // The check uses the encoded path of the resolved link.
        if (!rawPath.startsWith("/api/grow_diary/media/") && !rawPath.startsWith("/api/grow_diary/symptoms/")) throw ApiException("invalid_url", "This is not a Grow Diary media download.")
        return authorized(mediaHttp, { token ->
            Request.Builder().url(link).header("Authorization", "Bearer $token").header("Cache-Control", "no-store").build()
        }) { response ->
            val input = response.body?.byteStream() ?: throw ApiException("bad_response", "The download is empty.")
            // Counts bytes as they arrive so the cap holds even without a content length.
            var total = 0L
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // Checked before writing, so the output never receives more than maxBytes.
                if (total > maxBytes) throw ApiException("too_large", "The download is too large.")
                output.write(buffer, 0, read)
            }
            total
        }
    }

    // One validated URL builder for every camera route; the entity id must be a camera id.
    internal fun cameraUrl(prefix: String, entityId: String): HttpUrl {
        // Example: camera.tent_1 passes; camera.Tent or light.tent is refused.
        if (!CAMERA_ID.matches(entityId)) throw ApiException("invalid_input", "Choose a camera entity.")
        // Only needs a stored server URL, not a ready socket.
        val base = session.value.serverUrl.ifBlank { throw ApiException("disconnected", "Connect to Home Assistant first.") }
        // addPathSegment encodes the entity id as one segment.
        return base.toHttpUrl().newBuilder().addPathSegments(prefix).addPathSegment(entityId).build()
    }

    // Counted as HTTP work; needs only a signed-in token source, not a ready socket.
    override suspend fun cameraStill(entityId: String): ByteArray = httpWork { cameraStillNow(entityId) }

    private suspend fun cameraStillNow(entityId: String): ByteArray {
        // The entity id is validated by cameraUrl before any request.
        val url = cameraUrl("api/camera_proxy", entityId)
        return authorized(mediaHttp, { token ->
            Request.Builder().url(url).header("Authorization", "Bearer $token").header("Cache-Control", "no-store").build()
        }) { response ->
            val input = response.body?.byteStream() ?: throw ApiException("bad_response", "The camera did not return an image.")
            val still = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Checked before writing, so a still never exceeds 16 MiB in memory.
                if (still.size() + read > MAX_STILL_BYTES) throw ApiException("too_large", "The camera image is too large.")
                still.write(buffer, 0, read)
            }
            still.toByteArray()
        }
    }

    // Camera frames polled at the image refresh cadence; slow consumers see only the latest.
    override fun cameraStream(entityId: String): Flow<Bitmap> = channelFlow<Bitmap> {
        // The URL is validated once when collection starts; an invalid id fails the flow at once.
        val url = cameraUrl("api/camera_proxy", entityId)
        while (true) {
            // Each poll is counted separately, so pause() is only refused while a frame request is
            // in flight.
            val bytes = httpWork {
                authorized(streamHttp, { token ->
                    Request.Builder().url(url).header("Authorization", "Bearer $token").header("Cache-Control", "no-store").build()
                }) { response -> response.body?.bytes() ?: ByteArray(0) }
            }
            // Bytes the decoder cannot turn into a bitmap are skipped without ending the stream.
            frameDecoder(bytes)?.let { send(it) }
            // With the default, frames are fetched every 10 s after the previous one arrives.
            delay(imageRefreshIntervalMs)
        }
    }.conflate()

    // Headers for the image loader: a bearer only for URLs on the server's own
    // origin, and only while the cached token stays valid long enough.
    override fun imageRequestHeaders(url: String): Map<String, String> {
        // No server URL means no headers at all.
        val base = session.value.serverUrl
        // Any URL off the server's origin gets no bearer.
        if (base.isBlank() || safeServerLink(base, url) == null) return emptyMap()
        val source = tokens ?: return emptyMap()
        val cached = source.cachedAccess
        // A token close to expiry is renewed in the background instead of being sent.
        if (cached == null || cached.expiresAtMs - System.currentTimeMillis() < IMAGE_TOKEN_MIN_VALIDITY_MS) {
            // Renewal starts in the background; this image loads without a bearer.
            refreshForImages(source)
            return emptyMap()
        }
        // Example: a token valid for 5 more minutes is sent; one with 45 s left is not, since 45
        // 000 ms is below 60 000 ms.
        return mapOf("Authorization" to "Bearer ${cached.token}")
    }

    // Starts at most one background token refresh for image headers, with throttling and backoff.
    private fun refreshForImages(source: TokenSource) {
        // After a refused sign-in, rendering images never restarts authentication.
        if (imageRefreshStopped) return
        // Wall-clock time, compared with imageRefreshNotBeforeMs.
        val now = System.currentTimeMillis()
        // Waits out the throttle, and the compare-and-set lets only one refresh run.
        if (now < imageRefreshNotBeforeMs || !imageRefreshRunning.compareAndSet(false, true)) return
        // Set before launching so calls during the refresh skip for at least one interval.
        imageRefreshNotBeforeMs = now + imageRefreshIntervalMs
        scope.launch {
            try {
                // A success clears both the failure count and the throttle.
                source.refresh(); imageRefreshFailures = 0; imageRefreshNotBeforeMs = 0L
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                // A refused sign-in stops image refreshes until the next connect() and ends the
                // connection that still uses this source.
                if (error is ApiException && error.code == "needs_sign_in") {
                    imageRefreshStopped = true
                    signInRefused(source, error.message)
                } else {
                    // Failed refreshes back off exponentially up to the cap.
                    imageRefreshFailures += 1
                    // With the 10 s interval: 1 failure waits 20 s, 2 wait 40 s, 3 wait 80 s, 4
                    // wait 160 s, and 5 or more reach the 300 s cap.
                    val backoffMs = minOf(imageRefreshIntervalMs shl minOf(imageRefreshFailures, 5), IMAGE_REFRESH_MAX_BACKOFF_MS)
                    imageRefreshNotBeforeMs = System.currentTimeMillis() + backoffMs
                }
            } finally {
                // Released after success or failure so the next call may refresh again.
                imageRefreshRunning.set(false)
            }
        }
    }

    // Only the connection still using this token source may shut down.
    private fun signInRefused(source: TokenSource, message: String) {
        // Called from the image refresh job, outside any lock.
        synchronized(lifecycleLock) {
            // Identity comparison: a refresh started for an earlier connect() cannot end a newer
            // connection.
            if (tokens !== source || !active) return
            terminalFailure(generation.get(), message, needsSignIn = true)
        }
    }

    // Server time as estimated by serverClock.
    override fun serverNowMs(): Long = serverClock.nowMs()

    companion object {
        const val ARCHIVED_MESSAGE = "This photo is in the offsite archive. Load it from the archive first."
        // Upper bound on refused diary probes.
        const val DIARY_PROBE_MAX_ATTEMPTS = 40
        // Refusals from a started server that end the probe.
        const val DIARY_PROBE_SETTLED_ATTEMPTS = 3
        const val IMAGE_REFRESH_INTERVAL_MS = 10_000L
        // Upper bound on the image refresh backoff.
        const val IMAGE_REFRESH_MAX_BACKOFF_MS = 300_000L
        // Minimum remaining validity for a cached token to be sent with image requests.
        const val IMAGE_TOKEN_MIN_VALIDITY_MS = 60_000L
        // 16 MiB cap on a camera still held in memory.
        const val MAX_STILL_BYTES = 16_777_216L
        // A cached token expiring within this margin is refreshed before opening a socket.
        const val TOKEN_PREFETCH_MARGIN_MS = 60_000L

        // Commands that may run longer than the default request timeout.
        val COMMAND_TIMEOUTS_MS: Map<String, Long> = mapOf(
            "grow_diary/config/get_ai" to 120_000L,
            "grow_diary/config/set_ai" to 120_000L,
            "grow_diary/offsite/get" to 120_000L,
            "grow_diary/offsite/restore" to 120_000L,
            "grow_diary/schedule/run_now" to 900_000L,
            "grow_diary/symptoms/export" to 300_000L,
            "grow_diary/chat/cancel" to 120_000L,
            "grow_diary/review/cancel" to 120_000L,
            "grow_diary/storage/usage" to 120_000L,
        )
        // Lowercase letters, digits and underscores after the camera. prefix, anchored at both
        // ends.
        val CAMERA_ID = Regex("^camera\\.[a-z0-9_]+$")
    }
}

/**
 * Runs [block] and cancels the underlying HTTP [call] if the current coroutine is cancelled
 * before [block] has finished. A watcher coroutine waits for cancellation and then tears the
 * call down; once [block] completes, the watcher is stopped without touching the call.
 */
internal suspend fun <T> withCancellableCall(call: Call, block: suspend () -> T): T = coroutineScope {
    // Set once block ends, so the guard's later cancellation leaves the call alone.
    val finished = AtomicBoolean(false)
    // Started undispatched so the guard is already waiting before block runs and catches even an
    // early cancellation.
    val guard = launch(start = CoroutineStart.UNDISPATCHED) {
        try {
            awaitCancellation()
        } catch (cancelled: Throwable) {
            // Only a cancellation that comes while block is still running cancels the call.
            if (!finished.get()) call.cancel()
            throw cancelled
        }
    }
    try {
        // Marks completion before stopping the guard, so coroutineScope can finish once the guard
        // ends.
        block().also { finished.set(true); guard.cancel() }
    } catch (t: Throwable) {
        // A failing block also stops the guard without cancelling the call, then the error
        // propagates.
        finished.set(true)
        guard.cancel()
        throw t
    }
}
