/*
 * Turns alerts, a sign-in prompt and the background service status into Android notifications on
 * three channels, which are created before each build. Alert cards and the sign-in prompt share
 * one numeric id and differ only by tag, so an alert's id or the sign-in tag decides which card a
 * post replaces or a cancel removes. The service status has its own id and no tag. Every post goes
 * through notify, and every tap opens MainActivity with the target's name in EXTRA_OPEN.
 */
package com.calrenia.app.alerts

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.calrenia.app.MainActivity
import com.calrenia.app.R
import java.text.DateFormat
import java.util.Date

/** Android notification publisher. */
class AlertNotifier(context: Context) : AlertSink {
    /**
     * The passed context is swapped for its application context, and all later calls use that one.
     */
    private val context = context.applicationContext
    private val manager = NotificationManagerCompat.from(this.context)
    private val accent = ContextCompat.getColor(this.context, R.color.riti_platform_accent)

    companion object {
        const val CHANNEL_URGENT = "alerts_urgent"
        const val CHANNEL_INFO = "alerts_info"
        const val CHANNEL_SERVICE = "alerts_service"
        const val SERVICE_NOTIFICATION_ID = 4101
        const val ALERT_NOTIFICATION_ID = 4102
        private const val SIGN_IN_TAG = "signin"
        const val EXTRA_OPEN = "com.calrenia.app.extra.OPEN"
    }

    /**
     * Runs before each notification is built, so the channel named in a builder exists by the time
     * it posts. Creating a channel that already exists does not change the importance or vibration
     * it was first created with. If the system service is missing, nothing is created.
     */
    fun ensureChannels() {
        val system = context.getSystemService(NotificationManager::class.java) ?: return
        system.createNotificationChannel(
            NotificationChannel(CHANNEL_URGENT, "Urgent alerts", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Temperature, fan, plug, controller and urgent assistant alerts."
                // The pattern is in milliseconds: no delay, 500 on, 250 off, 500 on.
                enableVibration(true); vibrationPattern = longArrayOf(0, 500, 250, 500)
            }
        )
        system.createNotificationChannel(
            NotificationChannel(CHANNEL_INFO, "Alerts", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Assistant messages, device jobs and other notices."
            }
        )
        system.createNotificationChannel(
            NotificationChannel(CHANNEL_SERVICE, "Alert connection", NotificationManager.IMPORTANCE_MIN).apply {
                description = "Shows that background alerts are running."
                setShowBadge(false)
            }
        )
    }

    /**
     * This is the same app-wide check that notify makes before posting.
     */
    val canNotify: Boolean get() = manager.areNotificationsEnabled()

    override fun post(alert: Alert) {
        // Info alerts are not posted to the tray while the app is in the foreground.
        if (alert.severity == AlertSeverity.Info && AlertController.appResumed) return
        ensureChannels()
        // Only Urgent goes to the urgent channel with high priority; every other severity goes to
        // the info channel with low priority.
        val channel = if (alert.severity == AlertSeverity.Urgent) CHANNEL_URGENT else CHANNEL_INFO
        val priority =
            if (alert.severity == AlertSeverity.Urgent) NotificationCompat.PRIORITY_HIGH
            else NotificationCompat.PRIORITY_LOW
        // The collapsed text is the body's first line, so a body of "Fan stopped\nCheck plug"
        // shows "Fan stopped" until expanded. An empty body gives empty text.
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_stat_alert)
            .setColor(accent)
            .setContentTitle(alert.title)
            .setContentText(alert.body.lineSequence().firstOrNull().orEmpty())
            .setStyle(NotificationCompat.BigTextStyle().bigText(alert.body))
            .setPriority(priority)
            .setCategory(if (alert.alarm) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_STATUS)
            .setContentIntent(openIntent(alert.target, alert.id))
            .setAutoCancel(true)
            // A silent alert does not vibrate/beep again when an update replaces
            // the same resident notification.
            .setOnlyAlertOnce(alert.silent)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
        // A silent alert stays silent on every post, not only the first.
        if (alert.silent) builder.setSilent(true)
        if (alert.askAction) {
            // The ":ask" key gives this action a different request code from the card's own tap
            // intent. Without it, both PendingIntents would match, and FLAG_UPDATE_CURRENT would
            // point both at the last target.
            builder.addAction(0, "Ask about this", openIntent(AlertTarget.Assistant, "${alert.id}:ask"))
        }
        // Tagging by alert id means a later post with the same id replaces this card, and
        // clear(id) removes it.
        notify(alert.id, ALERT_NOTIFICATION_ID, builder.build())
    }

    override fun clear(id: String) {
        manager.cancel(id, ALERT_NOTIFICATION_ID)
    }

    /** Clear the resident alert cards but keep the sign-in notification. */
    fun clearAlerts() {
        val system = context.getSystemService(NotificationManager::class.java) ?: return
        // If the active list cannot be read, nothing is cleared.
        val active = try { system.activeNotifications } catch (_: RuntimeException) { return }
        // Filtering out the sign-in tag leaves the sign-in prompt in place while every alert card
        // goes.
        active.filter { it.id == ALERT_NOTIFICATION_ID && it.tag != SIGN_IN_TAG }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    /**
     * Clear alert cards left by indicator channels, given the tags of the
     * resident alert notifications (none if they cannot be read).
     */
    fun clearLegacyIndicators(store: AlertStateStore) {
        // Any failure in reading the active notifications gives an empty list, and untagged
        // entries are dropped.
        val active = runCatching {
            val system = context.getSystemService(NotificationManager::class.java)
            system?.activeNotifications?.filter { it.id == ALERT_NOTIFICATION_ID }?.mapNotNull { it.tag }.orEmpty()
        }.getOrDefault(emptyList())
        IndicatorAlertCleanup.run(store, this, active)
    }

    /** A harmless local test alert. */
    fun postTest() {
        // The test alert is Urgent, so post does not skip it while the app is in the foreground.
        post(Alert("test", AlertSeverity.Urgent, "Test notification",
            "Urgent alerts from CalreNia look like this.", AlertTarget.Grow))
    }

    fun postSignInRequired() {
        ensureChannels()
        val body = "Background alerts stopped because Home Assistant no longer accepts this session."
        val n = NotificationCompat.Builder(context, CHANNEL_INFO)
            .setSmallIcon(R.drawable.ic_stat_alert).setColor(accent).setContentTitle("Sign in again").setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body)).setContentIntent(openIntent(AlertTarget.Grow, SIGN_IN_TAG))
            .setAutoCancel(true).build()
        // There is one sign-in tag, so repeated calls replace a single card, which only
        // clearSignInRequired removes.
        notify(SIGN_IN_TAG, ALERT_NOTIFICATION_ID, n)
    }

    fun clearSignInRequired() = manager.cancel(SIGN_IN_TAG, ALERT_NOTIFICATION_ID)

    fun serviceNotification(status: AlertConnectionStatus): Notification {
        ensureChannels()
        // Retrying shows its atMs time in the device's short time format. Off and Connecting share
        // one text.
        val (title, text) = when (status) {
            AlertConnectionStatus.Off, AlertConnectionStatus.Connecting -> "Alerts active" to "Connecting"
            AlertConnectionStatus.Connected -> "Alerts active" to "Connected to Home Assistant"
            AlertConnectionStatus.NoNetwork -> "Alerts paused" to "No network"
            is AlertConnectionStatus.Retrying -> "Alerts paused" to
                "Reconnecting at ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(status.atMs))}"
            AlertConnectionStatus.SignInRequired -> "Alerts stopped" to "Sign in again"
        }
        // The card is ongoing and silent at the lowest priority. FOREGROUND_SERVICE_DEFERRED lets
        // the system delay showing it when the service starts.
        return NotificationCompat.Builder(context, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_stat_alert).setColor(accent).setContentTitle(title).setContentText(text)
            .setOngoing(true).setSilent(true).setShowWhen(false).setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE).setContentIntent(openIntent(AlertTarget.Grow, "service"))
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_DEFERRED).build()
    }

    fun updateService(status: AlertConnectionStatus) {
        // A fixed id with no tag makes each status update replace the last one in place.
        notify(null, SERVICE_NOTIFICATION_ID, serviceNotification(status))
    }

    /**
     * The lint warning is suppressed because the body checks that notifications are enabled and
     * catches SecurityException, so a post that is denied is dropped.
     */
    @SuppressLint("MissingPermission")
    private fun notify(tag: String?, id: Int, notification: Notification) {
        if (!manager.areNotificationsEnabled()) return
        try { manager.notify(tag, id, notification) } catch (_: SecurityException) {}
    }

    private fun openIntent(target: AlertTarget, key: String): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .putExtra(EXTRA_OPEN, target.name)
            .addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
        // The key's hash is the request code, and FLAG_UPDATE_CURRENT refreshes the extras of a
        // PendingIntent that matches. SINGLE_TOP with CLEAR_TOP brings a running MainActivity to
        // the front instead of stacking another.
        return PendingIntent.getActivity(
            context, key.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}
