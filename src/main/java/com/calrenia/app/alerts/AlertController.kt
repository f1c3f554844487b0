package com.calrenia.app.alerts

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.core.content.ContextCompat
import com.calrenia.app.core.net.HaAuth
import com.calrenia.app.core.net.LongLivedTokenSource
import com.calrenia.app.core.net.RefreshingTokenSource
import com.calrenia.app.core.net.SavedSession
import com.calrenia.app.core.net.TokenSource
import com.calrenia.app.data.Session
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/** Provides the notification permission request to composables; null when none is installed. */
val LocalNotificationPermissionRequest: ProvidableCompositionLocal<NotificationPermissionRequest?> =
  staticCompositionLocalOf { null }

/**
 * Owns the alert UI state and connects the preferences, the alert
 * service and the Alerts screen.
 */
object AlertController {
    /** How long a session-triggered registration waits after a failure. */
    private const val FAILED_RETRY_MS = 600_000L

    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).build()
    }

    private val _state = MutableStateFlow(AlertUiState())
    val state: StateFlow<AlertUiState> = _state.asStateFlow()

    /** Bumped when a keepalive change or a new push registration should
     *  restart the service. */
    private val _restarts = MutableStateFlow(0)
    val restarts: StateFlow<Int> = _restarts.asStateFlow()

    /**
     * Maps a server URL to the time of its last failed registration in ms.
     */
    private val failedAttempts = HashMap<String, Long>()
    @Volatile private var controlInstance: AlertControl? = null

    /** The app has been resumed since the process started. */
    @Volatile var appResumed: Boolean = false

    /** Re-reads the stored settings into the state, then updates the
     *  push state and the service in the background. */
    fun refresh(context: Context) {
        val app = context.applicationContext
        val prefs = AlertPrefs.open(app)
        val notificationsAllowed = areNotificationsEnabled(app)
        _state.update {
            val keepalive = prefs.keepalive
            it.copy(
                enabled = prefs.enabled,
                keepalive = keepalive,
                connection = if (prefs.enabled && prefs.signInRequired) {
                    AlertConnectionStatus.SignInRequired
                } else if (AlertService.running) {
                    it.connection
                } else {
                    AlertConnectionStatus.Off
                },
                lastConnectedMs = prefs.lastConnectedMs,
                notificationsBlocked = !notificationsAllowed,
            )
        }
        scope.launch {
            val push = withContext(Dispatchers.IO) {
                AlertStores.open(app)
                val saved = savedSession(app)
                storedPushState(
                    app, prefs,
                    saved?.serverUrl.orEmpty(),
                    saved?.webhookOwner.orEmpty(),
                )
            }
            // A confirmed push channel stays while the service runs.
            _state.update {
                it.copy(
                    push = if (it.push == PushChannelState.Active && AlertService.running) {
                        it.push
                    } else {
                        push
                    }
                )
            }
            ensureRunning(app, notificationsAllowed)
        }
    }

    fun onAppResumed(context: Context) {
        AlertNotifier(context).clearLegacyIndicators(AlertPrefs.open(context))
        appResumed = true
        recheck(context)
    }

    @Volatile private var enableRequested = false

    /** The notification permission may have changed. */
    fun onBlockStateChanged(context: Context) = recheck(context)

    private fun recheck(context: Context) {
        val app = context.applicationContext
        val notificationsAllowed = areNotificationsEnabled(app)
        _state.update { it.copy(notificationsBlocked = !notificationsAllowed) }
        ensureRunning(app, notificationsAllowed)
    }

    /** Whether this app may post notifications. */
    fun areNotificationsEnabled(context: Context): Boolean =
        AlertNotifier(context).canNotify

    /** Where to direct the person when notifications are turned off. */
    fun openNotificationSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        // A settings screen that cannot be opened is ignored.
        runCatching { context.startActivity(intent) }
    }

    /** Called after the notification permission picker returns.
     *  Returns true when alerts were enabled. */
    fun onPermissionResult(context: Context, granted: Boolean): Boolean {
        // A result counts only if requestEnable started a request. The flag is cleared first so a
        // repeated result cannot enable twice.
        if (!enableRequested) return false
        enableRequested = false
        if (!granted) {
            _state.update {
                it.copy(message = "Allow notifications for CalreNia to receive alerts.")
            }
            return false
        }
        enable(context)
        return true
    }

    /**
     * Asks for the notification permission through [request]; the
     * answer arrives in [onPermissionResult]. Without a request nothing
     * is pending.
     */
    fun requestEnable(request: NotificationPermissionRequest?) {
        // Set before request() so that a result delivered during the call is still accepted.
        enableRequested = true
        if (request != null) {
            request.request()
        } else {
            enableRequested = false
        }
    }

    private fun enable(context: Context) {
        val app = context.applicationContext
        val prefs = AlertPrefs.open(app)
        // Coming from fully off: start from a clean slate.
        if (!prefs.enabled && !AlertService.running) {
            AlertNotifier(app).clearAlerts()
            prefs.resetEngine()
        }
        // Empty when there is no live server yet; register fills it in later.
        prefs.enabledServer = control(app).liveServerUrl().orEmpty()
        prefs.enabled = true
        _state.update { it.copy(enabled = true, message = null) }
        refresh(app)
        scope.launch {
            register(app, AlertLifecycle.RegisterReason.Enable)
        }
    }

    fun disable(context: Context) {
        val app = context.applicationContext
        // Disabled is stored before stopping, so anything reading the prefs during the stop sees
        // alerts as off.
        AlertPrefs.open(app).enabled = false
        stop(app)
        AlertNotifier(app).clearAlerts()
        _state.update { it.copy(enabled = false, connection = AlertConnectionStatus.Off) }
    }

    /** Stores the mode and bumps [restarts] so the service picks it up. */
    fun setKeepalive(context: Context, mode: KeepaliveMode) {
        AlertPrefs.open(context).keepalive = mode
        _state.update { it.copy(keepalive = mode) }
        // Each bump is a new value, so collectors see every change even when the mode is the same.
        _restarts.update { it + 1 }
    }

    fun registerAgain(context: Context) {
        val app = context.applicationContext
        scope.launch { register(app, AlertLifecycle.RegisterReason.User) }
    }

    fun sendTest(context: Context) {
        AlertNotifier(context).postTest()
    }

    /** The shared [AlertControl], created on first use. */
    internal fun control(context: Context): AlertControl {
        // Lock-free fast path; controlInstance is volatile, and the lock makes sure only one
        // instance is created.
        controlInstance?.let { return it }
        return synchronized(AlertController) {
            controlInstance ?: AlertControl(
                AlertPrefs.open(context),
                AndroidHost(context.applicationContext),
                _state,
            ).also { controlInstance = it }
        }
    }

    fun onSession(context: Context, session: Session, hasSavedSession: Boolean) =
        control(context).onSession(session, hasSavedSession)

    /** The account source is closing or was cleared. */
    fun onSessionSourceClosed(context: Context) =
        control(context).resetSessionHistory()

    /** Called at process start: clears legacy indicators, warms the
     *  stores and lets [AlertControl] decide whether the service runs. */
    fun startIfEnabled(context: Context) {
        AlertNotifier(context).clearLegacyIndicators(AlertPrefs.open(context))
        val app = context.applicationContext
        // A failure to open the stores here is ignored.
        runCatching {
            AlertStores.tokens(app)
            AlertStores.secrets(app)
        }
        val notificationsAllowed = areNotificationsEnabled(app)
        // The saved-session check is passed as a lambda, so it is only evaluated if AlertControl
        // asks for it.
        control(app).ensureRunning(notificationsAllowed) { savedSession(app) != null }
    }

    /** The service needs a new sign-in. */
    internal fun onServiceSignInRequired(context: Context) =
        control(context).onServiceSignInRequired()

    /** Lets [AlertControl] start the service, opening the stores first
     *  when they are not open yet. */
    internal fun ensureRunning(context: Context, notificationsAllowed: Boolean) {
        val app = context.applicationContext
        // When the stores are already open this runs synchronously; otherwise they are opened in a
        // launch first.
        if (AlertStores.isOpen) {
            control(app).ensureRunning(notificationsAllowed) { savedSession(app) != null }
            return
        }
        scope.launch {
            AlertStores.open(app)
            control(app).ensureRunning(notificationsAllowed) { savedSession(app) != null }
        }
    }

    /** [AlertControl.Host] backed by the application context. */
    internal class AndroidHost(private val app: Context) : AlertControl.Host {

        override val serviceRunning: Boolean get() = AlertService.running
        override val appResumed: Boolean get() = AlertController.appResumed
        override fun notificationsAllowed() = areNotificationsEnabled(app)

        override fun startService() {
            if (AlertStores.isOpen) start(app) else
                // The stores must be open before the service starts.
                scope.launch {
                    AlertStores.open(app)
                    start(app)
                }
        }

        override fun stopService() = stop(app)

        override fun postSignInRequired() = AlertNotifier(app).postSignInRequired()

        override fun clearSignInRequired() =
            AlertNotifier(app).clearSignInRequired()

        override fun clearAlerts() = AlertNotifier(app).clearAlerts()

        override fun forgetRegistration(serverUrls: List<String>) {
            scope.launch {
                withContext(Dispatchers.IO) {
                    // A failure to load the saved session just leaves its address out of the list.
                    val loaded = runCatching {
                        AlertStores.tokens(app).load()?.serverUrl
                    }.getOrNull()
                    val secrets = AlertStores.secrets(app)
                    // Forget both the given addresses and the saved one.
                    (serverUrls + listOfNotNull(loaded))
                        .filter { it.isNotBlank() }
                        .distinct()
                        .forEach { secrets.forget(it) }
                }
            }
        }

        override fun registerForSession(serverUrl: String, owner: String) {
            scope.launch {
                register(app, AlertLifecycle.RegisterReason.Session, owner)
            }
        }
    }

    private fun start(context: Context) {
        // A running service is not started again.
        if (AlertService.running) return
        try {
            ContextCompat.startForegroundService(context, Intent(context, AlertService::class.java))
        } catch (_: IllegalStateException) {
            // A background start can be refused; it is ignored.
        } catch (_: SecurityException) {
        }
    }

    /**
     * Called for every stop, including from disable.
     */
    private fun stop(context: Context) {
        // Only tell a running service to go away.
        if (!AlertService.running) return
        context.stopService(Intent(context, AlertService::class.java))
    }

    private suspend fun register(
        context: Context,
        reason: AlertLifecycle.RegisterReason,
        sessionOwner: String? = null)
    {
        // With no saved session that has a credential, nothing is registered.
        val session = withContext(Dispatchers.IO) {
            AlertStores.open(context)
            savedSession(context)
        } ?: return
        val prefs = AlertPrefs.open(context)
        val server = session.serverUrl
        val control = control(context)
        // Fills in the enabled server when enabling happened before any live server URL was known.
        if (reason == AlertLifecycle.RegisterReason.Enable &&
            prefs.enabled &&
            prefs.enabledServer.isBlank())
        {
            prefs.enabledServer = server
        }
        // Owner order: a non-blank owner passed by the session, then a non-blank live owner for
        // this server, then the saved session's owner.
        val ownerHint = sessionOwner?.takeIf { it.isNotBlank() }
            ?: control.liveOwner(server)?.ifBlank { null }
        val owner = ownerHint ?: session.webhookOwner
        val secrets = withContext(Dispatchers.IO) { AlertStores.secrets(context) }
        val webhookId = withContext(Dispatchers.IO) {
            val storedOwner = secrets.owner(server)
            // Forgetting the webhook also clears a Removed mark for this server, so the state no
            // longer shows it as removed.
            if (AlertLifecycle.forgetsStoredWebhook(storedOwner, owner)) {
                // The stored webhook belongs to another owner.
                secrets.forget(server)
                if (prefs.pushRemovedServer == server) {
                    prefs.pushRemovedServer = ""
                }
            }
            secrets.webhookId(server, owner)
        }

        if (!AlertLifecycle.needsRegistration(
                reason, server, webhookId != null,
                prefs.pushRemovedServer, prefs.pushUnavailableServer))
        {
            // The state shows Registered only when a webhook exists and the server is not marked
            // removed. A confirmed Active state is kept.
            if (webhookId != null && prefs.pushRemovedServer != server) {
                _state.update {
                    it.copy(
                        push = if (it.push == PushChannelState.Active) {
                            it.push
                        } else {
                            PushChannelState.Registered
                        }
                    )
                }
            }
            return
        }
        // While one registration runs, queue one follow-up; a queued
        // user request is never replaced.
        if (registeringNow) {
            if (queuedRegistration?.first != AlertLifecycle.RegisterReason.User) {
                queuedRegistration = reason to sessionOwner
            }
            return
        }

        // After a failure, session-triggered attempts wait a while.
        if (reason == AlertLifecycle.RegisterReason.Session) {
            // Session-triggered attempts wait FAILED_RETRY_MS (600,000 ms, ten minutes) after the
            // last failure for this server. A failure at t blocks a session attempt at t + 5 min,
            // and one at t + 10 min goes ahead. User and Enable requests are never held back.
            val last = synchronized(failedAttempts) { failedAttempts[server] }
            if (last != null && System.currentTimeMillis() - last < FAILED_RETRY_MS) {
                return
            }
        }

        // Without a usable token, nothing is registered and busy is left untouched.
        val tokens = tokenSource(session) ?: return
        registeringNow = true
        _state.update { it.copy(registering = true, message = null) }
        try {
            registerNow(context, prefs, control, secrets, server, owner, tokens)
        } finally {
            registeringNow = false
        }

        val next = queuedRegistration ?: return
        // The queue is cleared before the follow-up runs, so the follow-up can queue a new one.
        // The follow-up only runs when registerNow returns normally.
        queuedRegistration = null
        register(context, next.first, next.second)
    }

    /** A registration is in flight; at most one follow-up waits in
     *  [queuedRegistration]. */
    @Volatile private var registeringNow = false
    @Volatile private var queuedRegistration:
        Pair<AlertLifecycle.RegisterReason, String?>? = null

    private fun deviceInfo(prefs: AlertPrefs) = DeviceInfo(
        deviceId = prefs.deviceId,
        appVersion = "2.3.0",
        manufacturer = Build.MANUFACTURER.orEmpty(),
        model = Build.MODEL.orEmpty(),
        osVersion = Build.VERSION.RELEASE.orEmpty(),
    )

    /** The push state for [server] known from storage alone. */
    internal fun storedPushState(
        context: Context,
        prefs: AlertPrefs,
        server: String,
        owner: String,
    ): PushChannelState =
        when {
            // An empty server is always NotRegistered. After that, unavailable wins over removed,
            // and removed wins over a stored webhook.
            server.isEmpty() -> PushChannelState.NotRegistered
            prefs.pushUnavailableServer == server -> PushChannelState.NotAvailable
            prefs.pushRemovedServer == server -> PushChannelState.Removed
            AlertStores.secrets(context).webhookId(server, owner) != null -> PushChannelState.Registered
            else -> PushChannelState.NotRegistered
        }

    private suspend fun registerNow(
        context: Context,
        prefs: AlertPrefs,
        control: AlertControl,
        secrets: AlertSecrets,
        server: String,
        ownerHint: String,
        tokens: TokenSource,
    ) {
        val result = try {
            val registrar = MobileAppRegistrar(http)
            registrar.register(server, checkNotNull(tokens.accessToken()), deviceInfo(prefs))
        } catch (error: CancellationException) {
            // Cancellation is passed on, not reported as a failure.
            _state.update { it.copy(registering = false) }
            throw error
        } catch (error: Exception) {
            RegistrationResult.Failed(
                "Could not renew the session to register this phone.")
        }
        when (result) {
            is RegistrationResult.Registered -> {
                // Keep the webhook only if the session still allows it.
                val saved = withContext(Dispatchers.IO) {
                    // The webhook is stored only if the saved session still allows it when the
                    // save happens. If not, the result is dropped without clearing the failure
                    // time or restarting the service.
                    secrets.saveIf(server, ownerHint, result.webhookId) {
                        control.mayKeepRegistration(
                            server, ownerHint, savedSession(context))
                    }
                }
                if (!saved) {
                    _state.update { it.copy(registering = false) }
                    return
                }
                // Success clears the retry wait and both the unavailable and removed marks for
                // every server, since the marks are single values.
                synchronized(failedAttempts) { failedAttempts.remove(server) }
                prefs.pushUnavailableServer = ""
                prefs.pushRemovedServer = ""
                _state.update {
                    it.copy(push = PushChannelState.Registered, registering = false, message = null)
                }
                // Restart the service so it picks up the new push path.
                _restarts.update { it + 1 }
            }
            RegistrationResult.NotAvailable -> {
                // This mark makes storedPushState report NotAvailable, and it is passed to
                // needsRegistration.
                prefs.pushUnavailableServer = server
                _state.update {
                    it.copy(push = PushChannelState.NotAvailable, registering = false, message = null)
                }
            }
            is RegistrationResult.Failed -> {
                synchronized(failedAttempts) { failedAttempts[server] = System.currentTimeMillis() }
                _state.update { it.copy(registering = false, message = result.message) }
            }
        }
    }

    /** Sets the connection status shown in the state. */
    internal fun reportStatus(status: AlertConnectionStatus) =
        _state.update { it.copy(connection = status) }

    internal fun reportConnected(context: Context, atMs: Long) {
        AlertPrefs.open(context).lastConnectedMs = atMs
        _state.update { it.copy(lastConnectedMs = atMs) }
    }

    /** Applies a push state reported for [serverUrl]. A removal forgets
     *  the stored webhook; NotRegistered falls back to the stored state. */
    internal fun reportPush(context: Context, serverUrl: String, push: PushChannelState) {
        val prefs = AlertPrefs.open(context)
        val surfaced = when (push) {
            PushChannelState.Removed -> {
                prefs.pushRemovedServer = serverUrl
                AlertStores.secrets(context).forget(serverUrl)
                PushChannelState.Removed
            }
            PushChannelState.NotRegistered -> {
                // The owner is taken only from a saved session for the same server; otherwise the
                // lookup uses an empty owner.
                val owner = savedSession(context)
                    ?.takeIf { it.serverUrl == serverUrl }
                    ?.webhookOwner
                storedPushState(context, prefs, serverUrl, owner.orEmpty())
            }
            else -> push
        }
        _state.update { it.copy(push = surfaced) }
    }

    /**
     * Returns null when loading fails or the saved session has no credential.
     */
    internal fun savedSession(context: Context): SavedSession? =
        runCatching { AlertStores.tokens(context).load() }.getOrNull()
            ?.takeIf { it.hasCredential }

    /** A refreshing source when a refresh token is saved, else a
     *  long-lived token source, else null. */
    internal fun tokenSource(saved: SavedSession): TokenSource? {
        // A blank refresh token counts as absent. A refresh token is preferred over a long-lived
        // token.
        val refresh = saved.refreshToken?.takeIf { it.isNotBlank() }
        val clientId = saved.clientId
        return when {
            refresh != null -> RefreshingTokenSource(
                HaAuth(http),
                saved.serverUrl, refresh,
                clientId = clientId.ifBlank { "https://client.example/app" },
            )
            saved.longLivedToken?.isNotBlank() == true ->
                LongLivedTokenSource(saved.longLivedToken)
            else -> null
        }
    }

    /** Whether the app is exempt from battery optimisation. */
    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        // Reports exempt when the power service is unavailable.
        val power = context.getSystemService(PowerManager::class.java) ?: return true
        return power.isIgnoringBatteryOptimizations(context.packageName)
    }

    /** Opens the system prompt for the battery optimisation exemption,
     *  falling back to the general settings list when the prompt cannot
     *  be opened. */
    fun openBatteryOptimizationRequest(context: Context) {
        // If the exemption prompt cannot be opened, the general list is tried. A failure there is
        // ignored.
        val request = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + context.packageName),
        )
        try {
            context.startActivity(request)
        } catch (_: ActivityNotFoundException) {
            runCatching {
                context.startActivity(
                    Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            }
        } catch (_: SecurityException) {
            runCatching {
                context.startActivity(
                    Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            }
        }
    }
}
