/*
 * Builds the settings screen as one column of cards driven by two collected flows: the
 * repository's session and the update manager's state. Cards read the current session and pass
 * every action to callbacks, the repository or AlertController instead of changing data
 * themselves. The alerts card also collects AlertController.state and re-reads it, along with
 * battery exemption, on each resume. Sign out takes two steps: the button only raises a saveable
 * flag, and only the confirmation dialog calls repository.disconnect. Private helpers turn raw
 * values such as versions, timestamps, poll intervals and download fractions into display text.
 */
package com.calrenia.app.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.calrenia.app.BuildConfig
import com.calrenia.app.alerts.AlertConnectionStatus
import com.calrenia.app.alerts.AlertController
import com.calrenia.app.alerts.KeepaliveMode
import com.calrenia.app.alerts.LocalNotificationPermissionRequest
import com.calrenia.app.alerts.PushChannelState
import com.calrenia.app.data.RitiRepository
import com.calrenia.app.data.Session
import com.calrenia.app.ui.ConfirmDialog
import com.calrenia.app.ui.ErrorCard
import com.calrenia.app.ui.PageHeader
import com.calrenia.app.ui.ScreenColumn
import com.calrenia.app.ui.SectionTitle
import com.calrenia.app.ui.SurfaceCard
import com.calrenia.app.ui.forest
import com.calrenia.app.ui.ink
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.safeBrowser
import com.calrenia.app.ui.sage
import com.calrenia.app.ui.features.AssistantSettingsCard
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgRangePills
import com.calrenia.app.ui.theme.RgShapes
import com.calrenia.app.ui.theme.RgSwitch
import com.calrenia.app.update.UpdateManager
import com.calrenia.app.update.UpdateState
import com.calrenia.app.update.latestLabel
import java.text.DateFormat
import java.util.Date

/**
 * Settings: account and server details, release updates, an Open Home Assistant link,
 * the assistant (for demo sessions or when Grow Diary is available), background alerts
 * and sign out.
 */
@Composable
fun SettingsScreen(
    repository: RitiRepository,
    updateManager: UpdateManager,
    onBack: () -> Unit,
    onOpenUpdates: () -> Unit,
    onCheckForUpdates: () -> Unit,
) {
    // Collecting the flow recomposes the whole screen whenever the session changes, so every card
    // below always shows the latest snapshot.
    val session by repository.session.collectAsState()
    val updateState by updateManager.state.collectAsState()
    val context = LocalContext.current
    // rememberSaveable keeps the confirmation dialog open across configuration changes such as
    // rotation, while browserError uses plain remember and is lost then.
    var confirmSignOut by rememberSaveable { mutableStateOf(false) }
    var browserError by remember { mutableStateOf<String?>(null) }

    ScreenColumn {
        PageHeader(title = "Settings", onBack = onBack)

        SectionTitle("Account")
        AccountCard(session)

        SectionTitle("Updates")
        SurfaceCard {
            SettingRow("Installed", BuildConfig.VERSION_NAME)
            // latestText formats the in-progress update states itself and hands every other state
            // to latestLabel.
            SettingRow("Latest", latestText(updateState))
            OutlinedButton(
                onClick = onCheckForUpdates,
                modifier = Modifier.fillMaxWidth(),
                shape = RgShapes.sm,
            ) { Text("Check for updates") }
            OutlinedButton(
                onClick = onOpenUpdates,
                modifier = Modifier.fillMaxWidth(),
                shape = RgShapes.sm,
            ) { Text("Open updates") }
        }

        // Hidden for demo sessions; the error card inside this block is hidden with it.
        if (!session.isDemo) {
            OutlinedButton(
                onClick = {
                    browserError = if (safeBrowser(context, session.serverUrl, "/")) {
                        null
                    } else {
                        "Could not open Home Assistant. Open ${session.serverUrl} in a browser."
                    }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("settings-open-ha"),
                shape = RgShapes.sm,
            ) { Text("Open Home Assistant") }
            browserError?.let { ErrorCard(it) }
        }

        // Demo sessions get the assistant card even when diaryAvailable is false.
        if (session.isDemo || session.diaryAvailable) {
            AssistantSettingsCard(repository)
        }

        SectionTitle("Alerts")
        AlertsCard(session)

        SectionTitle("About")
        SurfaceCard {
            SettingRow("App version", BuildConfig.VERSION_NAME)
            SettingRow("Version code", BuildConfig.VERSION_CODE.toString())
        }

        // Tapping only raises the confirmation flag; nothing is disconnected until the dialog is
        // confirmed.
        OutlinedButton(
            onClick = { confirmSignOut = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("settings-signout"),
            shape = RgShapes.sm,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = RgColors.danger),
            border = BorderStroke(1.dp, RgColors.danger.copy(alpha = 0.35f)),
        ) { SignOutContent(repository.session.collectAsState()) }
    }

    // Title, description and button label all switch on isDemo as it is when the dialog composes.
    if (confirmSignOut) {
        ConfirmDialog(
            title = if (session.isDemo) "Leave demo?" else "Sign out?",
            description = if (session.isDemo) {
                "Demo changes are cleared."
            } else {
                "Your saved session will be removed from this phone."
            },
            confirmLabel = if (session.isDemo) "Leave demo" else "Sign out",
            onDismiss = { confirmSignOut = false },
            onConfirm = {
                confirmSignOut = false
                repository.disconnect()
            },
        )
    }
}

/**
 * Shows whose session this is and where it points; in demo mode fixed labels replace the server,
 * user and role rows, while the Grow Diary and Home Assistant rows show in both modes.
 */
@Composable
private fun AccountCard(session: Session) {
    SurfaceCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(sage),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = if (session.isDemo) Icons.Outlined.Science else Icons.Outlined.Home,
                    contentDescription = null,
                    tint = forest,
                )
            }
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(
                    if (session.isDemo) "Demo garden" else session.userName?.takeIf { it.isNotBlank() } ?: "Home Assistant user",
                    color = ink,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    if (session.isDemo) "Local sample data" else session.serverUrl,
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        if (session.isDemo) {
            SettingRow("Mode", "Demo")
        } else {
            SettingRow("Server", session.serverUrl)
            SettingRow("User", session.userName?.takeIf { it.isNotBlank() } ?: "Unknown")
            SettingRow("Role", if (session.isAdmin) "Administrator" else "Standard user")
        }
        SettingRow("Grow Diary", diaryVersion(session))
        // A null or blank haVersion shows "Unknown", matching the User row's fallback.
        SettingRow("Home Assistant", session.haVersion?.takeIf { it.isNotBlank() } ?: "Unknown")
    }
}

/**
 * Shows background alert state from AlertController.state and sends every switch, pill and button
 * action straight to AlertController; the card keeps only the battery exemption flag locally.
 */
@Composable
private fun AlertsCard(session: Session) {
    val context = LocalContext.current
    val requestNotifications = LocalNotificationPermissionRequest.current
    val controllerState by AlertController.state.collectAsState()
    // Battery exemption is not part of the controller state, so it is read once here and refreshed
    // only by the resume effect below.
    var batteryExempt by remember {
        mutableStateOf(AlertController.isIgnoringBatteryOptimizations(context))
    }
    // Re-read alert and battery state when coming back, e.g. from system settings.
    LifecycleResumeEffect(Unit) {
        AlertController.refresh(context)
        batteryExempt = AlertController.isIgnoringBatteryOptimizations(context)
        // LifecycleResumeEffect requires a pause/dispose block; nothing needs undoing here.
        onPauseOrDispose {}
    }
    // Depends only on the blocked flag, not on whether alerts are switched on; it gates the
    // blocked-notification warning and the test button.
    val notificationsEnabled = !controllerState.notificationsBlocked
    SurfaceCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Outlined.NotificationsActive,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = forest,
            )
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text("Background alerts", color = ink, style = MaterialTheme.typography.titleMedium)
                Text(
                    if (session.isDemo) "Not available in demo mode" else "Tent problems and assistant notifications while the app is closed",
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The switch shows off and is disabled in demo mode even if the controller reports
            // alerts enabled. Enabling goes through requestEnable with the permission launcher
            // from the composition local; disabling needs only the context.
            RgSwitch(
                checked = controllerState.enabled && !session.isDemo,
                onCheckedChange = { checked ->
                    if (checked) AlertController.requestEnable(requestNotifications) else AlertController.disable(context)
                },
                modifier = Modifier.testTag("settings-alerts"),
                enabled = !session.isDemo,
                contentDescription = "Background alerts",
            )
        }
        // Demo sessions stop after the header row, so no message, status, keep-alive, battery or
        // test controls appear.
        if (session.isDemo) return@SurfaceCard
        controllerState.message?.let {
            Text(it, color = RgColors.amber, style = MaterialTheme.typography.bodySmall)
        }
        if (controllerState.enabled) {
            SettingRow(
                "Status",
                if (controllerState.notificationsBlocked) {
                    "Stopped · notifications blocked"
                } else when (val status = controllerState.connection) {
            AlertConnectionStatus.Off -> "Off"
            AlertConnectionStatus.Connecting -> "Connecting"
            AlertConnectionStatus.Connected -> "Connected"
            AlertConnectionStatus.NoNetwork -> "Paused · no network"
            is AlertConnectionStatus.Retrying ->
                "Reconnecting at ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(status.atMs))}"
            AlertConnectionStatus.SignInRequired -> "Sign in again"
        },
            )
            SettingRow(
                "Last connected",
                if (controllerState.lastConnectedMs > 0) {
                    formatDateTime(controllerState.lastConnectedMs)
                } else {
                    "Never"
                },
            )
            SettingRow(
                "Assistant notifications",
                when {
                    controllerState.registering -> "Registering…"
                    controllerState.push == PushChannelState.Active -> "Connected"
                    controllerState.push == PushChannelState.Registered -> "Registered"
                    controllerState.push == PushChannelState.NotAvailable -> "Not available on this server; tent rules only"
                    controllerState.push == PushChannelState.Removed -> "Removed in Home Assistant"
                    else -> "Not registered"
                },
            )
            // Registration is offered only when nothing is registered or the registration was
            // removed, and the button stays disabled while one is in progress.
            val canRegister = controllerState.push == PushChannelState.NotRegistered ||
                controllerState.push == PushChannelState.Removed
            if (canRegister) {
                OutlinedButton(
                    onClick = { AlertController.registerAgain(context) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .testTag("settings-alerts-register"),
                    enabled = !controllerState.registering,
                    shape = RgShapes.sm,
                ) { Text(if (controllerState.registering) "Registering…" else "Register") }
            }
        }
        // The warning appears while notifications are blocked if alerts are enabled or the
        // controller has a message; the wording differs depending on whether alerts are enabled.
        if (!notificationsEnabled && (controllerState.enabled || controllerState.message != null)) {
            Text(
                if (controllerState.enabled) {
                    "Notifications are blocked for CalreNia, so background alerts are stopped. Allow them to start alerts again."
                } else {
                    "Notifications are blocked for CalreNia."
                },
                color = RgColors.danger,
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedButton(
                onClick = { AlertController.openNotificationSettings(context) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                shape = RgShapes.sm,
            ) { Text("Open notification settings") }
        }

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Keep-alive", color = muted, style = MaterialTheme.typography.bodyMedium)
                Text(
                    keepaliveText(controllerState.keepalive),
                    color = RgColors.ink3,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The pills work with labels, so the chosen label is mapped back to a mode;
            // firstOrNull takes the first match and an unmatched label does nothing.
            RgRangePills(
                options = KeepaliveMode.entries.map { it.label },
                selected = controllerState.keepalive.label,
                modifier = Modifier.testTag("settings-alerts-keepalive"),
                onSelect = { label ->
                    KeepaliveMode.entries.firstOrNull { it.label == label }
                        ?.let { AlertController.setKeepalive(context, it) }
                },
            )
        }

        SettingRow(
            "Battery",
            if (batteryExempt) "Not restricted" else "Restricted",
        )
        // The explanation only shows while the app is still restricted.
        if (!batteryExempt) {
            Text(
                "Android may stop the alert connection unless CalreNia is exempt from battery optimisation.",
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Disabled once exempt; after the user returns from the system screen the resume effect
        // re-reads exemption and updates this button.
        OutlinedButton(
            onClick = { AlertController.openBatteryOptimizationRequest(context) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .testTag("settings-alerts-battery"),
            enabled = !batteryExempt,
            shape = RgShapes.sm,
        ) { Text(if (batteryExempt) "Battery not restricted" else "Battery settings") }

        // Enabled whenever notifications are not blocked, even if background alerts are switched
        // off.
        OutlinedButton(
            onClick = { AlertController.sendTest(context) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .testTag("settings-alerts-test"),
            enabled = notificationsEnabled,
            shape = RgShapes.sm,
        ) { Text("Send test alert") }
    }
}

/**
 * Builds the keep-alive description from the mode's poll interval plus a fixed 120 seconds for the
 * worst case. For pollSeconds 60 it reads "every 1 min; up to 3 min"; for 30 it reads "every 30 s;
 * up to 150 s". Only Fast gets the battery note.
 */
fun keepaliveText(mode: KeepaliveMode): String {
    // Whole minutes of at least 60 seconds become minutes, anything else stays in seconds; 120
    // gives "2 min", 90 gives "90 s" and 45 gives "45 s".
    fun span(seconds: Long): String =
        if (seconds >= 60 && seconds % 60 == 0L) "${seconds / 60} min" else "$seconds s"
    val normal = span(mode.pollSeconds.toLong())
    val maximum = span(120 + mode.pollSeconds.toLong())
    return "Checks every $normal; some alerts can take up to $maximum" + if (mode == KeepaliveMode.Fast) {
        "; uses more battery"
    } else {
        ""
    }
}

/**
 * Short date and time in the device's default locale and time zone.
 */
private fun formatDateTime(value: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(value))

/** What Settings shows for the server's Grow Diary integration. */
private fun diaryVersion(session: Session): String = when {
    // Availability is checked first, so a version string is ignored when the diary is unavailable;
    // an available diary with a null or blank version shows "Installed".
    !session.diaryAvailable -> "Not available"
    !session.version.isNullOrBlank() -> session.version
    else -> "Installed"
}

private fun latestText(state: UpdateState): String = when (state) {
    is UpdateState.Checking -> "Checking…"
    is UpdateState.Downloading -> "Downloading ${(state.fraction * 100).toInt()}%"
    else -> latestLabel(state)
}

/**
 * Label and value split the row 1 to 1.4, giving the value about 58 percent of the width after the
 * 12 dp gap. Top alignment keeps the label on the first line when a long value such as a server
 * URL wraps, and the value is right-aligned.
 */
@Composable
internal fun SettingRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            value,
            modifier = Modifier.weight(1.4f),
            color = ink,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.End,
        )
    }
}
