/*
 * Keeps one authenticated Home Assistant WebSocket at a time and turns its replies and
 * subscription events into Listener callbacks. Each socket belongs to an epoch; openSocket bumps
 * it, fetches a token and connects, and frames pass through the inbound channel to one consumer
 * coroutine that calls receive. After auth_ok, setup subscribes the projection template, entities,
 * diary and push channel, reports Connected and hands an epoch-bound AlertRequester to onReady.
 * Failures go through fail, which drops the socket and reopens after jittered exponential backoff;
 * a refused or missing projection template switches to a REST poll loop. Shared fields are guarded
 * by lock, and every job checks its captured epoch so work from a replaced socket is ignored.
 */
package com.calrenia.app.alerts

import com.calrenia.app.core.net.EntityStore
import com.calrenia.app.core.net.TokenSource
import com.calrenia.app.data.ApiException
import com.calrenia.app.data.EntityState
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one authenticated WebSocket to Home Assistant for the alert features:
 * climate projection, entity state, the Grow Diary, and the push channel.
 * Reconnects with jittered backoff, and falls back to REST polling for the
 * climate projection when the server template is unavailable.
 *
 * Connecting and short reconnect waits hold [KeepAwake]; longer waits, the
 * connected state and finished polls release it.
 */
class AlertConnection(
    client: OkHttpClient,
    private val serverUrl: String,
    private val tokens: TokenSource,
    private val listener: Listener,
    pingSeconds: Long = KeepaliveMode.Battery.pingSeconds,
    private val backoffMinMs: Long = 5_000,
    private val backoffMaxMs: Long = 300_000,
    internal val requestTimeoutMs: Long = 20_000,
    // a connection must hold for this long before failures count from zero again
    internal val stableAfterMs: Long = 60_000,
    internal val projectionWaitMs: Long = 15_000,
    private val pollMs: Long = KeepaliveMode.Battery.pollSeconds * 1000,
    // spreads each backoff delay by ±15%
    private val jitter: (Long) -> Long = { (it * (Random.nextDouble() * 0.3 + 0.85)).toLong() },
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val project: (Map<String, EntityState>, Long) -> ClimateProjection =
        { states, latest -> ClimateProjection.fromStates(states, latest) },
    private val keepAwake: KeepAwake = KeepAwake.None,
    private val pingTimeoutMs: Long = 10_000,
    private val clock: () -> Long = System::currentTimeMillis,
    // waits between diary subscription probes; the last one repeats
    private val diaryProbeDelaysMs: List<Long> = listOf(5_000, 10_000, 20_000, 30_000),
) : AlertRequester {
    /** Receives connection events. Callbacks may arrive on background threads. */
    interface Listener {
        /** Called whenever [currentStatus] changes. */
        fun onStatus(status: AlertConnectionStatus) {}
        /** New entity state (entity id → state snapshot). */
        fun onEntities(entities: Map<String, EntityState>) {}

        /** Latest climate projection, or null when none is available. */
        fun onProjection(projection: ClimateProjection?) {}

        /** An event from the diary subscription. */
        fun onDiaryEvent(event: JSONObject) {}
        /** Whether the diary subscription is available. */
        fun onDiaryAvailable(available: Boolean) {}
        /** Result of registering the push channel. */
        fun onPushChannel(state: PushChannelState) {}
        /** An event from the push channel. */
        fun onPush(event: JSONObject) {}
        /** Called on the connection's scope after authentication and setup complete. */
        suspend fun onReady(requester: AlertRequester) {}
        /** The WebSocket closed or failed; no response can arrive on the old connection. */
        fun onDisconnected() {}
        /** Supplies the current entity allowlist before subscribing. */
        suspend fun subscribedEntityIds(): List<String>
        /** Webhook id used to register the push channel. */
        fun webhookId(): String? = null
    }

    // WebSocket client: OkHttp sends pings at pingSeconds, redirects are not followed and
    // responses are not cached.
    private val http = client.newBuilder()
        .pingInterval(pingSeconds, TimeUnit.SECONDS).followRedirects(false)
        .followSslRedirects(false).cache(null).build()
    // Limits REST calls to MAX_POLL_IN_FLIGHT (9) per host, so a poll with more entity ids queues
    // the extra getState calls inside OkHttp.
    private val restDispatcher = Dispatcher().apply { maxRequestsPerHost = MAX_POLL_IN_FLIGHT }
    // The REST client shares the WebSocket client's settings but uses its own dispatcher and sends
    // no pings; close() cancels and shuts down that dispatcher.
    private val restHttp = http.newBuilder()
        .dispatcher(restDispatcher).pingInterval(0, TimeUnit.SECONDS).build()
    // SupervisorJob keeps one failed child, such as a poll or ping, from cancelling the inbound
    // consumer or its siblings.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    // Guards socket, nextId, authenticated, attempt, the job fields and the token fields; listener
    // callbacks are often made while it is held.
    private val lock = Any()
    // Longest time a connect attempt may take before tick fails it, also used as the wake hold for
    // that attempt. For example, a 10 s connect timeout plus 20 s request timeout plus 5 s margin
    // gives 35 s; the result is capped at 60 s.
    private val connectHoldMs = (
        http.connectTimeoutMillis + requestTimeoutMs + BACKOFF_HOLD_MARGIN_MS
        ).coerceAtMost(60_000L)
    // One consumer keeps the WebSocket callback thread free. Unlimited capacity
    // keeps every incoming frame.
    private val inbound = Channel<Inbound>(Channel.UNLIMITED)
    // True between start and stop or a sign-in failure; most entry points do nothing while it is
    // false.
    @Volatile private var active = false
    @Volatile private var status: AlertConnectionStatus = AlertConnectionStatus.Off
    // Cleared by each openSocket, so every new socket rebuilds entity state from its first
    // snapshot.
    private val entityStore = EntityStore()
    // True until the first entity event carrying "a" has been applied; apply receives it as its
    // snapshot flag.
    @Volatile private var entitySnapshotDue = true
    // Incremented by every dropSocket. Jobs, frames and requests capture the value and stop when
    // it has moved on.
    private val epochs = AtomicInteger()
    // Open requests by message id. receive completes them on result or pong, request removes them
    // on timeout and failPending fails all of them when the socket drops.
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<Any>>()
    private var socket: WebSocket? = null
    // Message ids restart at 1 for each socket, so ids are only meaningful within one epoch.
    private var nextId = 1
    // Message ids of the live subscriptions; 0 means none, and onEvent routes events by matching
    // against them.
    @Volatile private var entitiesId = 0
    @Volatile private var templateId = 0
    @Volatile private var diaryId = 0
    @Volatile private var pushId = 0
    // Webhook id used for the last push registration, reused when confirming pushes.
    @Volatile private var webhook: String? = null
    // request refuses to send until auth_ok has arrived on the current socket.
    private var authenticated = false
    @Volatile private var networkAvailable = true
    // Last reported network id; setNetwork compares against it to detect a switch.
    private var networkId: String? = null
    // Start time of the current connect attempt, 0 when none is in flight; tick uses it to detect
    // a stuck attempt.
    private var connectStartedMs = 0L
    // Time the current socket reached Connected, 0 otherwise; fail uses it to decide whether
    // backoff starts over.
    private var connectedAtMs = 0L
    // Token sent in the last auth message, compared against renewedToken when the server answers
    // auth_invalid.
    @Volatile private var sentToken: String? = null
    // A token the server refused; the next handshake asks TokenSource to renew exactly this one.
    @Volatile private var rejectedToken: String? = null
    // Renewal obtained after a refusal. If the server refuses this one too, onAuthInvalid reports
    // SignInRequired instead of retrying.
    @Volatile private var renewedToken: String? = null
    private var diaryProbeJob: Job? = null
    // Backoff exponent: fail raises it, while start, reconnectNow, a network change or a stable
    // connection reset it to 0.
    internal var attempt = 0
    // Set once the server template has delivered a projection; the projection wait timer switches
    // to polling if it is still false.
    @Volatile internal var projectionSeen = false
    // Polling starts at most once per socket; openSocket clears this flag.
    @Volatile private var fallbackActive = false

    init {
        // probeDiary indexes this list by lastIndex, so it must not be empty.
        require(diaryProbeDelaysMs.isNotEmpty())
        // Sole consumer of inbound for the whole life of the instance; it ends when close() closes
        // the channel or cancels the scope.
        scope.launch {
            for (event in inbound) {
                // Frames and closes from a socket that has since been replaced are skipped.
                if (event.epoch != epochs.get()) continue
                // Text that is not JSON fails the connection. An exception thrown inside receive
                // is caught by runCatching and only that frame is skipped.
                when (event) {
                    is Inbound.Frame -> runCatching { JSONObject(event.text) }
                        .getOrElse { null }
                        ?.let { runCatching { receive(it, event.epoch) } }
                        ?: fail(event.epoch)
                    is Inbound.Closed -> fail(event.epoch)
                }
            }
        }
    }
    private var reconnectJob: Job? = null
    private var pingJob: Job? = null
    private var authTimeoutJob: Job? = null
    private var stableJob: Job? = null
    private var projectionJob: Job? = null
    private var pollJob: Job? = null
    // the in-flight poll wait: a successful ping completes it early when the
    // poll is already due
    @Volatile private var pollWake: CompletableDeferred<Unit>? = null
    // deadline of the in-flight poll wait, 0 when none is running
    @Volatile private var pollDueMs = 0L

    /** The last reported [AlertConnectionStatus]. */
    val currentStatus: AlertConnectionStatus get() = status

    /** Opens the connection if it is not already active. */
    fun start() {
        // start is idempotent while active; the resets below give each started session fresh
        // backoff, diary history and token rejection state.
        synchronized(lock) {
            if (active) return
            active = true
            attempt = 0
            hadDiary = false
            rejectedToken = null
            renewedToken = null
            // Without a network it waits in NoNetwork until setNetwork reports one.
            if (networkAvailable) openSocket() else setStatus(AlertConnectionStatus.NoNetwork)
        }
    }

    /** Tears down the connection and cancels all pending work; reopenable via [start]. */
    fun stop() = synchronized(lock) {
        // clean = true keeps dropSocket from sending onProjection(null) on a deliberate stop.
        active = false; dropSocket(clean = true)
        setStatus(AlertConnectionStatus.Off)
        // setStatus releases only when the status actually changes, so this covers stop while
        // already Off.
        keepAwake.release()
    }

    /** Calls [stop] and then permanently releases the internal coroutine scope and
     *  HTTP dispatcher. After close, this instance cannot be reused. */
    fun close() { stop(); scope.cancel(); inbound.close(); restDispatcher.cancelAll(); restDispatcher.executorService.shutdown() }

    /**
     * Reports network availability. Losing the network closes the socket without
     * consuming backoff; regaining it, or switching to a different network,
     * opens a fresh socket immediately.
     */
    fun setNetwork(available: Boolean, id: String? = null) {
        synchronized(lock) {
            // Counts as a switch only when an id was known and the new one differs: null to "a" is
            // not a change, but "a" to "b" is.
            val changed = networkId != null && id != networkId
            networkAvailable = available
            // The id is forgotten while offline, so the next online report is not treated as a
            // switch.
            networkId = if (available) id else null
            if (!active) return
            if (!available) {
                // Closes without calling fail, so losing the network neither schedules a reconnect
                // nor raises attempt.
                dropSocket()
                setStatus(AlertConnectionStatus.NoNetwork)
            } else if (socket == null && (connectJob == null || connectJob?.isActive != true)) {
                // Reached when there is no socket and no connect coroutine running, for example
                // during a backoff wait or in NoNetwork; it reconnects at once with backoff reset.
                attempt = 0
                openSocket()
            } else if (changed) {
                // A socket opened on the previous network is replaced even if it still looks open.
                attempt = 0
                openSocket()
            }
        }
    }

    /** Abandons any backoff delay and immediately opens a replacement socket. */
    fun reconnectNow() {
        synchronized(lock) {
            if (!active || !networkAvailable) return
            // openSocket drops any pending backoff job together with the old socket.
            attempt = 0
            openSocket()
        }
    }

    /**
     * Periodic check. A pending reconnect runs immediately; a connect attempt
     * that outlived its hold fails; an open connection gets one bounded ping,
     * after which a due poll is woken.
     */
    fun tick() {
        synchronized(lock) {
            if (!active || !networkAvailable) return
            // Read once so every check in this tick uses the same time.
            val now = clock()
            // A backoff wait is pending, so the reconnect happens now instead of at its deadline.
            if (reconnectJob?.isActive == true) {
                openSocket()
                return
            }
            val epoch = epochs.get()
            // Without a Connected status there is nothing to ping; the only check left is for a
            // connect attempt stuck past connectHoldMs.
            if (status != AlertConnectionStatus.Connected) {
                val startedAt = connectStartedMs
                // An attempt that overran its hold goes through fail and so into backoff.
                if (status == AlertConnectionStatus.Connecting && startedAt > 0 && now - startedAt > connectHoldMs) fail(epoch)
                return
            }
            // At most one ping runs at a time.
            if (pingJob?.isActive == true) return
            // Covers the ping's own timeout plus a 2 s margin.
            keepAwake.hold(pingTimeoutMs + PING_HOLD_MARGIN_MS)
            pingJob = scope.launch {
                // A ping that times out or finds the socket gone fails this epoch.
                try { request("ping", JSONObject(), epoch, timeoutMs = pingTimeoutMs) } catch (_: ApiException) { fail(epoch); return@launch }
                // a due poll runs now while the device is awake for the ping
                synchronized(lock) {
                    // The socket may have been replaced while the ping was waiting.
                    if (epoch != epochs.get()) return@launch
                    val wake = pollWake
                    // With no poll loop waiting there is nothing to wake, so the ping's hold ends
                    // here.
                    if (pollJob?.isActive != true || wake == null) {
                        keepAwake.release()
                        return@launch
                    }
                    // pollDueMs of 0 means no wait is running; any other value at or before now
                    // means the poll is due.
                    if (pollDueMs in 1..clock()) {
                        // Keeps the device awake for the poll's REST reads; releaseAfterPoll ends
                        // this hold after the read.
                        keepAwake.hold(POLL_HOLD_MS)
                        wake.complete(Unit)
                    } else {
                        keepAwake.release()
                    }
                }
            }
        }
    }

    private fun setStatus(next: AlertConnectionStatus) {
        // Repeating the current status neither changes the wake hold nor notifies the listener.
        if (status == next) return
        status = next
        // only connecting and retrying keep the device awake
        if (next !is AlertConnectionStatus.Connecting && next !is AlertConnectionStatus.Retrying) {
            keepAwake.release()
        }
        listener.onStatus(next)
    }

    private fun dropSocket(clean: Boolean = false) {
        // Read before the fields are cleared, so onDisconnected fires only when a socket or an
        // authenticated session existed.
        val hadSocket = socket != null || authenticated
        // Incremented first, so every job cancelled below, and any frame or callback still in
        // flight, already sees a stale epoch.
        epochs.incrementAndGet()
        // Cancels every timer and loop tied to the old socket; the poll wake fields are reset so
        // tick finds no wait to wake.
        reconnectJob?.cancel(); authTimeoutJob?.cancel(); stableJob?.cancel(); projectionJob?.cancel(); pollJob?.cancel(); pollJob = null; pollWake = null; pollDueMs = 0; pingJob?.cancel(); diaryProbeJob?.cancel(); diaryProbeJob = null
        connectJob?.cancel(); connectJob = null; connectStartedMs = 0
        // 1000 is the normal WebSocket close code.
        socket?.close(1000, null); socket = null; authenticated = false; sentToken = null
        // Callers still awaiting a reply fail at once with "disconnected" instead of waiting for
        // their timeout.
        failPending(ApiException("disconnected", "The alert connection closed."))
        // Late events can no longer match a subscription from the old socket.
        entitiesId = 0; templateId = 0; diaryId = 0; pushId = 0
        val hadProjection = projectionDelivered
        projectionDelivered = false
        // Listeners are told the projection is gone only if one had been shown, and not on a clean
        // stop.
        if (hadProjection && !clean) listener.onProjection(null)
        if (hadSocket) listener.onDisconnected()
    }

    // The coroutine fetching a token and opening the socket; dropSocket cancels it.
    private var connectJob: Job? = null

    // True while the last projection given to the listener was non-null.
    @Volatile private var projectionDelivered = false

    internal fun openSocket() {
        synchronized(lock) {
            // Guards the paths that reach here without checking, such as the backoff job and
            // onAuthInvalid.
            if (!active || !networkAvailable) return
            // The epoch is read after dropSocket has bumped it, so it belongs to the new socket.
            dropSocket(); val epoch = epochs.get()
            nextId = 1; projectionSeen = false; fallbackActive = false; projectionDelivered = false
            entityStore.clear()
            entitySnapshotDue = true
            connectedAtMs = 0
            // Starts the timer tick uses for a stuck attempt and keeps the device awake for up to
            // connectHoldMs.
            connectStartedMs = clock(); keepAwake.hold(connectHoldMs)
            setStatus(AlertConnectionStatus.Connecting)
            // The token fetch can suspend, so it runs in a coroutine rather than under the lock.
            connectJob = scope.launch { connect(epoch) }
        }
    }

    private suspend fun connect(epoch: Int) {
        // Cancellation is rethrown so a dropped attempt is not treated as a failure; needs_sign_in
        // stops the connection and any other error goes into backoff.
        val token = try { handshakeToken() } catch (error: CancellationException) { throw error } catch (error: ApiException) {
            if (error.code == "needs_sign_in") signInRequired(epoch) else fail(epoch); return
        } catch (_: Exception) { fail(epoch); return }
        synchronized(lock) {
            // The epoch is checked again because the token fetch may have outlived this attempt.
            if (epoch != epochs.get() || !active) return
            val base = serverUrl.toHttpUrl().newBuilder().addPathSegments("api/websocket").build()
            // the server must accept authentication within the request timeout
            authTimeoutJob = scope.launch { delay(requestTimeoutMs); fail(epoch) }
            // Listener callbacks run on OkHttp's thread and only enqueue; all handling happens on
            // the inbound consumer.
            socket = http.newWebSocket(Request.Builder().url(base).build(), object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    // trySend on an unlimited channel only fails once close() has closed it.
                    inbound.trySend(Inbound.Frame(epoch, text))
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // A server-initiated close is treated like a failure without waiting for
                    // onClosed.
                    inbound.trySend(Inbound.Closed(epoch))
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // Handshake and transport errors end up in fail through the consumer.
                    inbound.trySend(Inbound.Closed(epoch))
                }
            })
        }
    }

    internal fun fail(epoch: Int) {
        synchronized(lock) {
            // Only the first failure per socket counts, because it bumps the epoch; later reports
            // from the same socket return here.
            if (!active || epoch != epochs.get()) return
            // a connection that held long enough starts the backoff over
            if (connectedAtMs > 0 && clock() - connectedAtMs >= stableAfterMs) attempt = 0
            // Cleared so a later fail in this session cannot reset backoff from the old connection
            // time.
            connectedAtMs = 0
            dropSocket()
            // Offline failures wait for setNetwork instead of scheduling a retry.
            if (!networkAvailable) {
                setStatus(AlertConnectionStatus.NoNetwork); return
            }
            // Worked example with defaults: attempts 0, 1, 2 and 3 give 5 s, 10 s, 20 s and 40 s;
            // from attempt 6 the value is capped at 300 s. Jitter then scales it to 85 to 115%, so
            // 20 s becomes 17 to 23 s.
            val delay = jitter(backoffDelay(attempt, backoffMinMs, backoffMaxMs)); attempt++
            // short waits keep the device awake until the reconnect; longer
            // waits release it
            if (delay <= SHORT_BACKOFF_MS) {
                // For example, a 17 s wait holds the device for 22 s, long enough to reach the
                // reconnect.
                keepAwake.hold(BACKOFF_HOLD_MARGIN_MS + delay)
            } else {
                keepAwake.release()
            }
            // Retrying carries the wall-clock time of the next attempt.
            setStatus(AlertConnectionStatus.Retrying(clock() + delay))
            // Any openSocket before the delay ends bumps the epoch, so this job cannot open a
            // second socket.
            val retryEpoch = epochs.get()
            reconnectJob = scope.launch {
                // Fully qualified because the local val named delay hides the function.
                kotlinx.coroutines.delay(delay)
                synchronized(lock) { if (retryEpoch == epochs.get()) openSocket() }
            }
        }
    }

    private fun signInRequired(epoch: Int) {
        synchronized(lock) {
            // An epoch of -1 skips the staleness check.
            if (epoch != epochs.get() && epoch != -1) return
            // active = false stops reconnects until the caller runs start again.
            active = false; dropSocket(); setStatus(AlertConnectionStatus.SignInRequired)
        }
    }

    private fun receive(frame: JSONObject, epoch: Int) {
        // Runs on the inbound consumer; anything that awaits replies is launched separately, since
        // those replies also arrive through this consumer.
        when (frame.optString("type")) {
            "auth_required" -> scope.launch { authenticate(epoch) }
            "auth_ok" -> {
                // Ignores an auth_ok from a socket that has already been replaced.
                synchronized(lock) {
                    if (epoch != epochs.get()) return
                    // Successful auth clears the rejection state and cancels the auth deadline.
                    authenticated = true; rejectedToken = null; renewedToken = null; authTimeoutJob?.cancel()
                }
                // setup awaits several replies, so it must not run on the consumer that delivers
                // them.
                scope.launch { setup(epoch) }
            }
            "auth_invalid" -> onAuthInvalid(epoch)
            "result" -> pending.remove(frame.optInt("id"))?.let { senderRequest ->
                if (frame.optBoolean("success")) {
                    // Replies whose result is missing or JSON null resolve to an empty object, so
                    // callers never receive null.
                    val result = frame.opt("result").takeUnless { it == null || it == JSONObject.NULL } ?: JSONObject()
                    senderRequest.complete(result)
                } else {
                    // A missing error object or blank fields fall back to "unknown_error" and a
                    // generic message.
                    val error = frame.optJSONObject("error") ?: JSONObject()
                    senderRequest.completeExceptionally(
                        ApiException(error.optString("code").ifBlank { "unknown_error" }, error.optString("message").ifBlank { "The request failed." })
                    )
                }
            }
            "pong" -> pending.remove(frame.optInt("id"))?.complete(JSONObject())
            "event" -> onEvent(frame.optInt("id"), frame.optJSONObject("event") ?: JSONObject(), epoch)
        }
    }

    private suspend fun handshakeToken(): String {
        // Without a recorded rejection the usual token is used.
        val rejected = rejectedToken ?: return validToken()
        // Asks for a replacement of exactly the refused token; no replacement means the user must
        // sign in.
        val renewed = tokens.renewAfterRejection(rejected) ?: throw ApiException("needs_sign_in", "Sign in again.")
        // Clears the rejection only if no newer one was recorded meanwhile, and remembers the
        // renewal so a second refusal can be recognised.
        synchronized(lock) { if (rejectedToken == rejected) { rejectedToken = null; renewedToken = renewed } }
        return renewed
    }

    private suspend fun authenticate(epoch: Int) {
        // Same error handling as connect: cancellation is rethrown, needs_sign_in stops, anything
        // else backs off.
        val token = try { handshakeToken() } catch (error: CancellationException) { throw error } catch (error: ApiException) {
            if (error.code == "needs_sign_in") signInRequired(epoch) else fail(epoch); return
        } catch (_: Exception) { fail(epoch); return }
        synchronized(lock) {
            if (epoch != epochs.get() || !active) return
            // Recorded before sending so auth_invalid can tell whether the refused token was a
            // renewal.
            sentToken = token
            val openSocket = socket ?: return
            openSocket.send(JSONObject().put("type", "auth").put("access_token", token).toString())
        }
    }

    private fun onAuthInvalid(epoch: Int) {
        synchronized(lock) {
            if (epoch != epochs.get() || !active) return
            // The token the server just refused.
            val sent = sentToken
            // A renewal that is refused as well ends the session with SignInRequired.
            if (sent != null && sent == renewedToken) { signInRequired(epoch); return }
            // Reconnects at once without raising attempt; the next handshake renews the refused
            // token.
            rejectedToken = sent.orEmpty(); openSocket()
        }
    }

    private suspend fun setup(epoch: Int) {
        // Any non-cancellation error reaching the outer catch fails the connection.
        try {
            // true when the server accepted the projection template. "disconnected" and "timeout"
            // fail the connection, while other refusals such as a template error mean polling.
            val serverProjection = try {
                request("render_template", JSONObject().put("template", ClimateProjection.template()).put("report_errors", true), epoch); true
            } catch (error: ApiException) { if (error.code == "disconnected" || error.code == "timeout") throw error else false }
            // without a projection in time, switch to polling
            if (serverProjection) projectionJob = scope.launch { delay(projectionWaitMs); if (!projectionSeen) startFallback(epoch) }
            else { templateId = 0; startFallback(epoch) }
            // The allowlist is read fresh for each socket.
            val entityIds = listener.subscribedEntityIds()
            // An error from subscribe_entities fails the whole connection.
            request("subscribe_entities", JSONObject().put("entity_ids", JSONArray(entityIds)), epoch, Sub.Entities)
            var diaryUnknown = false
            // Only "disconnected" and "timeout" are fatal here; other errors just mean there is no
            // diary, and unknown_command marks it as possibly not loaded yet.
            val diarySubscribed = try {
                request("grow_diary/subscribe", JSONObject().put("data", JSONObject()), epoch, Sub.Diary)
                true
            } catch (error: ApiException) {
                if (error.code == "disconnected" || error.code == "timeout") throw error
                diaryUnknown = error.code == "unknown_command"
                false
            }
            // an unknown diary command is probed again while Home Assistant is
            // starting or when a diary was seen before
            val diaryProbing = diaryUnknown && (isStarting(epoch) || synchronized(lock) { hadDiary })
            // Diary availability is reported only if this socket is still current.
            synchronized(lock) {
                if (epoch != epochs.get() || !active) return
                // Remembered for the session so later sockets probe for the diary even if Home
                // Assistant is not starting.
                if (diarySubscribed) hadDiary = true
                listener.onDiaryAvailable(diarySubscribed)
            }
            // Push registration finishes before Connected is reported.
            openPushChannel(epoch)
            synchronized(lock) {
                if (epoch != epochs.get() || !active) return
                // Connected time and status are set together so fail can measure stability.
                connectedAtMs = clock(); setStatus(AlertConnectionStatus.Connected); stableJob?.cancel()
                // A connection that stays up for stableAfterMs resets backoff even if it never
                // fails.
                stableJob = scope.launch { delay(stableAfterMs); synchronized(lock) { if (epoch == epochs.get() && active) attempt = 0 } }
            }
            // The requester is bound to this epoch, so after a reconnect its calls fail with
            // "disconnected" and isCurrent is false.
            listener.onReady(object : AlertRequester {
                override fun isCurrent(): Boolean = active && epoch == epochs.get()
                override suspend fun request(type: String, data: JSONObject): Any = this@AlertConnection.request(type, data, epoch)
                // Slow requests wait at least 45 s; with the 20 s default that is 45 s.
                override suspend fun requestSlow(type: String, data: JSONObject): Any = this@AlertConnection.request(
                    type, data, epoch, timeoutMs = maxOf(requestTimeoutMs, SLOW_REQUEST_TIMEOUT_MS)
                )
            })
            // Probing starts only after onReady, so listeners are ready before a late diary
            // appears.
            if (diaryProbing) synchronized(lock) {
                if (epoch == epochs.get() && active)
                    diaryProbeJob = scope.launch { probeDiary(epoch) }
            }
        } catch (error: CancellationException) { throw error } catch (_: Exception) { fail(epoch) }
    }

    // Set when a diary subscription succeeds and cleared by start or a failed probe.
    private var hadDiary = false

    private suspend fun isStarting(epoch: Int): Boolean {
        // Errors other than "disconnected" and "timeout" yield null, which counts as not starting.
        val config = try {
            request("get_config", JSONObject(), epoch) as? JSONObject
        } catch (error: ApiException) {
            if (error.code == "disconnected" || error.code == "timeout") throw error
            null
        }
        // For example, a config state of "STARTING" returns true and "RUNNING" returns false.
        return config?.optString("state") in listOf("NOT_RUNNING", "STARTING")
    }

    private suspend fun probeDiary(epoch: Int) {
        try {
            // Counts unknown_command replies received after startup has finished.
            var invalidWhileLoading = 0
            var available = false
            // Up to 40 probes; the waits 5, 10, 20 and then 30 s sum to 1145 s at most.
            for (attempt in 0 until DIARY_PROBE_MAX_ATTEMPTS) {
                // Attempts past the end of the list reuse its last delay.
                delay(diaryProbeDelaysMs[attempt.coerceAtMost(diaryProbeDelaysMs.lastIndex)])
                // The probe stops as soon as the socket is replaced or stopped.
                if (epoch != epochs.get() || !active) return
                // Checked before each subscribe, so the counter below rises only once Home
                // Assistant reports it is running.
                val starting = isStarting(epoch)
                try {
                    request("grow_diary/subscribe", JSONObject().put("data", JSONObject()), epoch, Sub.Diary)
                    available = true
                    break
                } catch (error: ApiException) {
                    // While starting, the counter is not touched; after that the first two settled
                    // refusals continue and the third ends the probe. Any other error ends it at
                    // once.
                    if (error.code == "disconnected" || error.code == "timeout") throw error
                    // keep probing while starting, or for a few settled attempts
                    if (error.code == "unknown_command" && (starting || ++invalidWhileLoading < DIARY_PROBE_SETTLED_ATTEMPTS)) continue
                    break
                }
            }
            // On success the listener is told and receives a fresh requester, as after setup.
            if (available) {
                synchronized(lock) {
                    if (epoch != epochs.get() || !active) return
                    hadDiary = true; listener.onDiaryAvailable(true)
                }
                listener.onReady(object : AlertRequester {
                    override fun isCurrent(): Boolean = active && epoch == epochs.get()
                    override suspend fun request(type: String, data: JSONObject): Any = this@AlertConnection.request(type, data, epoch)
                    override suspend fun requestSlow(type: String, data: JSONObject): Any = this@AlertConnection.request(
                        type, data, epoch, timeoutMs = maxOf(requestTimeoutMs, SLOW_REQUEST_TIMEOUT_MS)
                    )
                })
                return
            }
            // the diary did not appear; report it as unavailable
            synchronized(lock) {
                // hadDiary is cleared so later sockets no longer probe.
                if (epoch == epochs.get() && active) { hadDiary = false; listener.onDiaryAvailable(false) }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            fail(epoch)
        }
    }

    // A missing or blank webhook id means no registration is attempted.
    private suspend fun openPushChannel(epoch: Int) { val id = listener.webhookId(); webhook = id
        if (id.isNullOrBlank()) { listener.onPushChannel(PushChannelState.NotRegistered); return }
        // "disconnected" and "timeout" fail the connection. unknown_command reports NotAvailable,
        // while unauthorized and not_found report Removed. Any other error code is reported as
        // Registered.
        try { request("mobile_app/push_notification_channel", JSONObject().put("webhook_id", id).put("support_confirm", true), epoch, Sub.Push) }
        catch (error: ApiException) { when(error.code) { "disconnected", "timeout" -> throw error; "unknown_command" -> listener.onPushChannel(PushChannelState.NotAvailable); "unauthorized","not_found" -> listener.onPushChannel(PushChannelState.Removed); else -> listener.onPushChannel(PushChannelState.Registered) }; return }
        // Reached only when the server accepted the channel.
        listener.onPushChannel(PushChannelState.Active)
    }

    internal fun startFallback(epoch: Int) {
        synchronized(lock) {
            // Runs at most once per socket and only for the current epoch.
            if (fallbackActive || epoch != epochs.get()) return
            fallbackActive = true
            // Stops the wait timer that would otherwise call this again.
            projectionJob?.cancel()
            val staleId = templateId
            templateId = 0
            // Unsubscribes the server template in the background so its events stop; any error is
            // ignored.
            if (staleId != 0) scope.launch { try { request("unsubscribe_events", JSONObject().put("subscription", staleId), epoch) } catch(error: CancellationException) { throw error } catch(_: Exception) {} }
            pollJob?.cancel(); pollJob = scope.launch {
                // known tells "nothing delivered yet" apart from "null delivered", so the first
                // read is always delivered.
                var lastDelivered: ClimateProjection? = null
                var known = false
                var failures = 0
                // true when the last wait was ended early by a ping rather
                // than by its timeout
                var sent = false
                // Runs until the epoch changes, sign-in is needed or the token is refused.
                while (true) {
                    val read = readClimateProjection(epoch)
                    // Results from a replaced socket are dropped, and the loop ends.
                    if (epoch != epochs.get()) return@launch
                    when (read) {
                        is Poll.Read -> {
                            // Only changed projections reach the listener.
                            if (!known || read.projection != lastDelivered) {
                                lastDelivered = read.projection
                                deliverProjection(epoch, read.projection)
                                known = true
                            }
                            failures = 0
                        }
                        is Poll.SignIn -> { signInRequired(epoch); return@launch }
                        is Poll.Refused -> { deliverProjection(epoch, null); if (sent) releaseAfterPoll(epoch); return@launch }
                        is Poll.Failed -> {
                            // after repeated failures, clear the last projection once
                            failures++
                            if (failures >= POLL_FAILURES_BEFORE_LOCAL && (!known || lastDelivered != null)) {
                                // With defaults this happens on the third failure in a row, and
                                // not again until a read succeeds.
                                deliverProjection(epoch, null)
                                lastDelivered = null
                                known = true
                            }
                        }
                    }
                    // The wait was ended by a ping, so tick's poll hold ends now that the read is
                    // done.
                    if (sent) releaseAfterPoll(epoch)
                    // early failures are retried sooner than the poll interval
                    val interval = if (read is Poll.Failed && failures < POLL_FAILURES_BEFORE_LOCAL)
                        // Early failures retry after at most backoffMinMs × 3, which is 15 s by
                        // default, or after pollMs if that is shorter.
                        minOf(pollMs, backoffMinMs * 3) else pollMs

                    val wake = CompletableDeferred<Unit>()
                    pollWake = wake
                    pollDueMs = clock() + interval
                    // Ends when the interval elapses or tick completes the wake; sent is true only
                    // in the second case.
                    sent = withTimeoutOrNull(interval) { wake.await() } != null
                    pollDueMs = 0
                }
            }
        }
    }

    /** Releases the wake hold after a poll unless a ping is still running. */
    private fun releaseAfterPoll(epoch: Int) {
        synchronized(lock) {
            if (epoch != epochs.get()) return
            // A running ping still needs the device awake; its own coroutine releases the hold
            // later.
            if (pingJob?.isActive != true) keepAwake.release()
        }
    }

    private fun deliverProjection(epoch: Int, read: ClimateProjection?) {
        synchronized(lock) {
            if (epoch != epochs.get()) return
            // Tracks whether the listener currently shows a projection, so dropSocket knows to
            // clear it.
            projectionDelivered = read != null
            listener.onProjection(read)
        }
    }

    private suspend fun validToken(): String {
        // TokenSource giving no token means the user must sign in.
        val token = tokens.accessToken() ?: throw ApiException("needs_sign_in", "Sign in again.")
        val cached = tokens.cachedAccess
        // The token is refreshed only when it matches the cached one and expires within 60 s; for
        // example, 45 s left triggers a refresh.
        return if (cached != null && cached.token == token && cached.expiresAtMs - System.currentTimeMillis() < TOKEN_MIN_VALID_MS) tokens.refresh() ?: throw ApiException("needs_sign_in", "Sign in again.") else token
    }

    // Outcome of one poll: a projection, a refused renewed token, a need to sign in, or a
    // transient failure.
    private sealed class Poll {
        class Read(val projection: ClimateProjection) : Poll()
        object Refused : Poll()
        object SignIn : Poll()
        object Failed : Poll()
    }

    /**
     * One projection read over REST: fetches the projection's entities and
     * builds a [ClimateProjection] from them. A 404 counts as an unknown
     * entity; any other non-2xx reply fails the read.
     */
    private suspend fun readClimateProjection(epoch: Int): Poll {
        // Token errors become SignIn for needs_sign_in and Failed otherwise.
        val token = try { validToken() } catch (error: CancellationException) { throw error } catch (error: ApiException) {
            return if (error.code == "needs_sign_in") Poll.SignIn else Poll.Failed
        } catch (_: Exception) { return Poll.Failed }
        // The socket may have been replaced while the token was fetched.
        if (epoch != epochs.get()) return Poll.Failed
        val ids = AlertRules.projectionEntityIds()
        // a refused token is renewed once; the retry reads one entity before the rest
        val replies = getStates(ids, token) ?: run {
            val current = try {
                // Renews the token that was just refused; getting no renewal means signing in.
                tokens.renewAfterRejection(token) ?: return Poll.SignIn
            } catch (error: CancellationException) {
                throw error
            } catch (error: ApiException) {
                return if (error.code == "needs_sign_in") Poll.SignIn else Poll.Failed
            } catch (_: Exception) {
                return Poll.Failed
            }
            if (epoch != epochs.get()) return Poll.Failed
            // The first entity tests the renewed token, and the rest are fetched only if it was
            // accepted.
            val firstPass = getStates(ids.take(1), current)
            val rest = if (firstPass == null) null else getStates(ids.drop(1), current)
            if (firstPass == null || rest == null) {
                // Records the refusal so the next WebSocket handshake renews this token.
                synchronized(lock) { if (epoch == epochs.get()) rejectedToken = current }
                return Poll.Refused
            }
            // Keeps the replies in the same order as ids.
            firstPass + rest
        }
        if (replies.any { it == null }) return Poll.Failed
        val states = HashMap<String, EntityState>()
        var latest: Long? = null
        for (reply in replies) {
            reply ?: return Poll.Failed
            // Keeps the latest server Date header across replies, so the projection uses server
            // time; device time is used only when no reply had one.
            reply.dateMs?.let { latest = maxOf(latest ?: it, it) }
            // A missing entity is left out of states instead of failing the read.
            if (reply.code == 404) continue
            if (reply.code !in 200..299) return Poll.Failed
            reply.state?.let { states[it.entityId] = it }
        }
        return Poll.Read(project(states, latest ?: System.currentTimeMillis()))
    }

    /**
     * Reads one entity over REST. A 401 throws [Unauthorized]; a network
     * failure yields null; any other reply keeps its status code.
     */
    internal suspend fun getState(entityId: String, token: String): StateReply? =
        suspendCancellableCoroutine { continuation ->
            val url = serverUrl.toHttpUrl().newBuilder().addPathSegments("api/states").addPathSegment(entityId).build()
            // Uses Bearer auth and asks for JSON.
            val request = Request.Builder().url(url).header("Authorization", "Bearer $token").header("Accept", "application/json").get().build()
            val call = restHttp.newCall(request)
            // Cancelling the coroutine cancels the HTTP call.
            continuation.invokeOnCancellation { call.cancel() }; call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Transport errors give null, which readClimateProjection treats as a failed
                    // poll.
                    continuation.resume(null)
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        // A 401 is the only case that throws; getStates turns it into null.
                        if (it.code == 401) {
                            continuation.resumeWithException(Unauthorized())
                            return
                        }
                        // Parsed from the Date response header, or null when it is absent or
                        // unreadable.
                        val dateMs = it.headers.getDate("Date")?.time
                        val state = if (it.isSuccessful) {
                            // A body that fails to parse gives a null state but keeps the status
                            // code.
                            runCatching { parseRestState(JSONObject(it.body?.string().orEmpty())) }.getOrNull()
                        } else {
                            null
                        }
                        continuation.resume(StateReply(it.code, state, dateMs))
                    }
                }
            })
        }

    // Reads run in parallel; one Unauthorized cancels the other reads and yields null.
    private suspend fun getStates(ids: List<String>, token: String): List<StateReply?>? =
        try { coroutineScope { ids.map { id -> async { getState(id, token) } }.awaitAll() } } catch (_: Unauthorized) { null }
    private fun onEvent(id: Int, event: JSONObject, epoch: Int) {
        when {
            // Id 0 never matches a live subscription, and events from older sockets are dropped.
            id == 0 || epoch != epochs.get() -> Unit
            // Template events with a result either deliver a projection or, if unreadable, switch
            // to polling; an error-level event without a result also switches.
            id == templateId -> if (event.has("result")) {
                val read = ClimateProjection.parse(event.opt("result"))
                // an unreadable projection switches to polling
                if (read == null) startFallback(epoch)
                else if (!fallbackActive) { projectionSeen = true; deliverProjection(epoch, read) }
            } else if (event.optString("level").equals("ERROR", ignoreCase = true)) startFallback(epoch)
            // The snapshot flag is true only for the first event with "a" on this socket;
            // afterwards events are applied as updates.
            id == entitiesId -> entityStore.apply(event, entitySnapshotDue && event.has("a")).also {
                if (event.has("a")) entitySnapshotDue = false
                // The listener receives the whole store after every event, not just the change.
                listener.onEntities(entityStore.entities.value)
            }
            // Diary events are passed through unchanged.
            id == diaryId -> listener.onDiaryEvent(event)
            id == pushId -> {
                val confirmation = event.optString("hass_confirm_id")
                val registered = webhook
                // Pushes carrying a confirmation id are acknowledged in the background; a
                // not_found reply registers the channel again.
                if (confirmation.isNotBlank() && !registered.isNullOrBlank()) scope.launch {
                    try { request("mobile_app/push_notification_confirm", JSONObject().put("webhook_id", registered).put("confirm_id", confirmation), epoch) } catch (error: ApiException) {
                        if (error.code == "not_found") runCatching { openPushChannel(epoch) }
                    }
                }
                // The event reaches the listener whether or not a confirmation is sent.
                listener.onPush(event)
            }
        }
    }

    // Binds to whatever socket is current when called; a reconnect before the reply arrives makes
    // it fail.
    override suspend fun request(type: String, data: JSONObject): Any = request(type, data, epochs.get())

    private suspend fun request(
        type: String,
        data: JSONObject,
        epoch: Int,
        subscription: Sub = Sub.None,
        timeoutMs: Long = requestTimeoutMs,
    ): Any {
        val response = CompletableDeferred<Any>()
        // Id allocation, subscription bookkeeping and sending all happen under the lock, so ids
        // stay unique and ordered.
        val id = synchronized(lock) {
            val send = socket ?: throw ApiException("disconnected", "The alert connection is not open.")
            // The caller's epoch must still be current and authenticated.
            if (epoch != epochs.get() || !authenticated) throw ApiException(
                    "disconnected", "The alert connection is not open."
                )
            val id = nextId++
            when (subscription) { Sub.Entities -> entitiesId = id; Sub.Diary -> diaryId = id; Sub.Push -> pushId = id; Sub.None -> if (type == "render_template") templateId = id }
            // Registered before sending so a fast reply always finds it.
            pending[id] = response
            // Sends a copy, so the caller's data object is not modified by adding id and type.
            val payload = JSONObject(data.toString()).put("id", id).put("type", type).toString()
            // send returns false once the socket is closing or its queue is full; the entry is
            // then removed.
            if (!send.send(payload)) { pending.remove(id); throw ApiException("disconnected", "The alert connection is not open.") }
            id
        }
        // On timeout the pending entry is removed so a late reply is ignored.
        try { return withTimeout(timeoutMs) { response.await() } }
        catch (_: TimeoutCancellationException) {
            pending.remove(id)
            // Callers test for the "timeout" code to tell a slow server from a refused request.
            throw ApiException("timeout", "Home Assistant did not answer in time.")
        }
        catch (error: ApiException) {
            // a rejected subscription no longer routes events
            synchronized(lock) { if (epoch == epochs.get()) when (id) {
                // Only the subscription owned by this id is cleared, and only if its socket is
                // still current.
                entitiesId -> entitiesId = 0
                diaryId -> diaryId = 0
                pushId -> pushId = 0
                templateId -> templateId = 0
                else -> Unit
            } }
            // The server error reaches the caller unchanged.
            throw error
        }
    }

    private fun failPending(error: Exception) {
        // Clearing after completion keeps a late result from touching the old deferreds.
        pending.values.forEach { it.completeExceptionally(error) }; pending.clear()
    }

    // The epoch travels with each frame so the consumer can skip frames from replaced sockets.
    private sealed class Inbound(val epoch: Int) {
        class Frame(epoch: Int, val text: String) : Inbound(epoch)
        class Closed(epoch: Int) : Inbound(epoch)
    }

    // Tells request which subscription id field to record for the message it sends.
    private enum class Sub { None, Entities, Diary, Push }

    // HTTP status, parsed state (null unless 2xx and readable) and the server Date in
    // milliseconds.
    internal class StateReply(val code: Int, val state: EntityState?, val dateMs: Long?)
    // Thrown only by getState on 401, and caught by getStates.
    internal class Unauthorized : Exception()

    companion object {
        // consecutive poll failures before the last projection is cleared
        const val POLL_FAILURES_BEFORE_LOCAL = 3

        // backoff waits up to this long keep the device awake
        const val SHORT_BACKOFF_MS = 30_000L
        /**
         * Extra wake time beyond a backoff wait or the connect timeouts.
         */
        const val BACKOFF_HOLD_MARGIN_MS = 5_000L
        /**
         * Wake time given to a poll woken by a ping.
         */
        const val POLL_HOLD_MS = 15_000L
        /**
         * Extra wake time beyond a ping's timeout.
         */
        const val PING_HOLD_MARGIN_MS = 2_000L
        /**
         * Minimum timeout for requestSlow.
         */
        const val SLOW_REQUEST_TIMEOUT_MS = 45_000L
        // tokens closer than this to expiry are refreshed first
        const val TOKEN_MIN_VALID_MS = 60_000L

        /**
         * Cap on parallel REST calls per host during a poll.
         */
        const val MAX_POLL_IN_FLIGHT = 9
        /**
         * Settled unknown_command replies allowed before the diary probe gives up.
         */
        const val DIARY_PROBE_SETTLED_ATTEMPTS = 3
        /**
         * Upper bound on diary probes per socket.
         */
        const val DIARY_PROBE_MAX_ATTEMPTS = 40

        /**
         * minMs × 2^attempt, clamped to [minMs, maxMs]. The shift is capped at 20, so with 5000 ms
         * the largest value is about 5.2e9 and cannot overflow. For example, attempt 2 gives
         * 20000.
         */
        fun backoffDelay(attempt: Int, minMs: Long, maxMs: Long): Long =
            (minMs shl attempt.coerceIn(0, 20)).coerceAtMost(maxMs).coerceAtLeast(minMs)

        /**
         * Returns null when the object is not a valid state.
         */
        fun parseRestState(json: JSONObject): EntityState? {
            val state = EntityStore.fromStateObject(json) ?: return null
            val lastReported = EntityStore.timestamp(json.opt("last_reported")) ?: return state
            // Raises lastUpdated to last_reported when that is later; otherwise the state is
            // unchanged.
            return if (lastReported > state.lastUpdated) state.copy(lastUpdated = lastReported) else state
        }
    }
}
