package com.calrenia.app.alerts

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.IBinder
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Foreground service that keeps the alert connection to Home Assistant for the saved session.
 * It rebuilds the connection whenever [AlertController.restarts] changes, follows the network
 * and is woken by the tick alarm through [AlertTickReceiver].
 */
class AlertService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val http by lazy { OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).build() }
    private lateinit var notifier: AlertNotifier
    private var connection: AlertConnection? = null
    private var coordinator: AlertCoordinator? = null
    @Volatile private var network: Network? = null
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            this@AlertService.network = network
            connection?.setNetwork(true, network.toString())
        }

        override fun onLost(network: Network) {
            if (this@AlertService.network != network) return
            this@AlertService.network = null
            connection?.setNetwork(false)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        notifier = AlertNotifier(this)
        startForeground(AlertNotifier.SERVICE_NOTIFICATION_ID, notifier.serviceNotification(AlertConnectionStatus.Connecting))
        running = true
        instance = this
        val connectivity = getSystemService(ConnectivityManager::class.java)
        network = connectivity?.activeNetwork
        runCatching { connectivity?.registerDefaultNetworkCallback(networkCallback) }
        // A StateFlow hands over its current value first, so this also makes the first connection.
        scope.launch { AlertController.restarts.collect { rebuild() } }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        running = false
        instance = null
        scope.cancel()
        connection?.close()
        runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(networkCallback) }
        getSystemService(AlarmManager::class.java)?.cancel(tickIntent())
        super.onDestroy()
    }

    private suspend fun rebuild() {
        connection?.close()
        connection = null
        coordinator = null
        val saved = withContext(Dispatchers.IO) {
            AlertStores.open(this@AlertService)
            AlertController.savedSession(this@AlertService)
        }
        val tokens = saved?.let { AlertController.tokenSource(it) }
        if (saved == null || tokens == null) {
            signInRequired()
            return
        }
        val server = saved.serverUrl
        val prefs = AlertPrefs.open(this)
        val secrets = AlertStores.secrets(this)
        val next = AlertCoordinator(
            sink = notifier,
            store = prefs,
            scope = CoroutineScope(scope.coroutineContext + Dispatchers.Default),
            webhook = { secrets.webhookId(server, saved.webhookOwner) },
            onStatusChange = { status ->
                AlertController.reportStatus(status)
                notifier.updateService(status)
                if (status == AlertConnectionStatus.SignInRequired) scope.launch { signInRequired() }
            },
            onPushChannelChange = { AlertController.reportPush(this, server, it) },
            onConnected = { AlertController.reportConnected(this, it) },
        )
        val mode = prefs.keepalive
        coordinator = next
        connection = AlertConnection(
            http, server, tokens, next,
            pingSeconds = mode.pingSeconds,
            pollMs = mode.pollSeconds * 1000,
            keepAwake = WakeLockKeepAwake(this),
        ).also {
            it.setNetwork(network != null, network?.toString())
            it.start()
        }
        scheduleTick(mode.pingSeconds * 1000)
    }

    private fun signInRequired() {
        AlertController.onServiceSignInRequired(this)
        notifier.updateService(AlertConnectionStatus.SignInRequired)
        stopSelf()
    }

    private fun scheduleTick(intervalMs: Long) {
        getSystemService(AlarmManager::class.java)?.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + intervalMs, intervalMs, tickIntent(),
        )
    }

    private fun tickIntent(): PendingIntent = PendingIntent.getBroadcast(
        this, 0, Intent(this, AlertTickReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun tick() {
        connection?.tick()
        coordinator?.tick()
    }

    companion object {
        /** Whether the service is up; read by [AlertController] before starting or stopping it. */
        @Volatile var running = false
            private set
        @Volatile private var instance: AlertService? = null

        /** One alarm tick: wakes a due reconnect, ping or poll and the coordinator's timers. */
        fun alarmTick() {
            instance?.tick()
        }
    }
}
