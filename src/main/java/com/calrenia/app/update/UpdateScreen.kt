/*
 * Renders the update screen from the UpdateState that UpdateManager publishes as a flow. Each new
 * state redraws the info rows, the progress area and the one set of action buttons for that state.
 * Taps go back to the manager (startDownload, cancelDownload, install) or to the caller's
 * onCheckForUpdates. Install feedback lives only in two remembered values on the screen: the
 * install button sets them, and the resume effect clears them once the install permission is
 * granted. The plain helpers at the end turn a state into the pill's text and colour and the
 * "Latest" label.
 */
package com.calrenia.app.update

import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calrenia.app.ui.ErrorCard
import com.calrenia.app.ui.PageHeader
import com.calrenia.app.ui.ScreenColumn
import com.calrenia.app.ui.SurfaceCard
import com.calrenia.app.ui.forest
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.onAccent
import com.calrenia.app.ui.success
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgShapes

/**
 * "App updates" screen.
 *
 * It shows the installed and the latest version, the progress of a running
 * download and the action that fits the current update state:
 *   • The install step is a deliberate, separate tap.
 *   • When only the placeholder manifest exists it says "no release published yet".
 *
 * Returning from Android's install-permission sub-screen re-checks the setting
 * and clears the permission hint once installs are allowed.
 */
@Composable
fun UpdateScreen(
    manager: UpdateManager,
    onBack: () -> Unit,
    /** Runs a new update check. */
    onCheckForUpdates: () -> Unit,
) {
    // The screen recomposes for each new UpdateState, and collection pauses while the lifecycle is
    // below STARTED; every branch below reads this one snapshot.
    val state by manager.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // These two values are held only by the screen, not by the manager. They outlive state
    // changes, so a hint set in ReadyToInstall stays visible until a later install result or the
    // resume check clears it.
    val installHint = remember { mutableStateOf<String?>(null) }
    val needsPermission = remember { mutableStateOf(false) }

    // Runs once per resume: lets the manager react, and drops the permission
    // hint once the user has granted the install permission.
    LifecycleResumeEffect(manager) {
        // Runs on every resume, before the permission re-check below.
        manager.onResumed()
        // The platform setting is queried again only after the last install attempt returned
        // NeedsPermission. The user may have changed it in system settings while away. Both values
        // are cleared together, so the hint text and the Allow button disappear in the same frame.
        if (needsPermission.value &&
            UpdateInstaller.canRequestPackageInstalls(context)
        ) {
            needsPermission.value = false
            installHint.value = null
        }
        // LifecycleResumeEffect requires a pause/dispose block; there is nothing to undo here.
        onPauseOrDispose {}
    }

    // Keyed on context and manager, so the package lookup runs once unless either changes. With
    // versionName "1.4" and currentVersionCode 14 the label reads "1.4 (build 14)".
    val installed = remember(context, manager) {
        val name = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        "$name (build ${manager.currentVersionCode})"
    }
    // Each row below that needs the manifest checks it for null first.
    val manifest = state.manifestOrNull

    ScreenColumn {
        PageHeader(
            title = "Updates",
            subtitle = "Installed $installed",
            onBack = onBack,
        )

        SurfaceCard {
            // ── What we know right now ───────────────────────────────────────
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text(
                    "Latest version",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                UpdateStatusPill(state)
            }
            InfoRow("Installed", installed)
            InfoRow("Latest", latestLabel(state))
            // The Released row appears only for non-blank date text and the Size row only for a
            // positive byte count. Notes are hidden for the placeholder manifest even when it
            // carries text.
            if (manifest != null && manifest.releasedDateText().isNotBlank()) {
                InfoRow("Released", manifest.releasedDateText())
            }
            if (manifest != null && manifest.sizeBytes > 0) {
                InfoRow("Size", manifest.sizeText())
            }
            if (manifest != null && !manifest.isPlaceholder && manifest.notes.isNotBlank()) {
                Text(
                    "Notes",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(manifest.notes, style = MaterialTheme.typography.bodyMedium)
            }

            // ── Download progress ────────────────────────────────────────────
            when (val s = state) {
                is UpdateState.Downloading -> {
                    // Only Downloading has a known fraction, so it gets the animated determinate
                    // bar. Verifying and Checking below use the indeterminate bar.
                    UpdateProgressBar(
                        fraction = s.fraction,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("update-progress"),
                    )
                    // If formatBytes returns a blank string for the received count, "0 B" is shown
                    // in its place; the total has no such fallback.
                    val received = UpdateManifest.formatBytes(s.bytes).ifBlank { "0 B" }
                    val total = UpdateManifest.formatBytes(s.total)
                    Text(
                        "$received of $total",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                is UpdateState.Verifying -> {
                    // No progress lambda is passed, so this bar runs indeterminate for the whole
                    // verification.
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        color = forest,
                        trackColor = RgColors.hairline,
                    )
                    Text(
                        "Verifying the download",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                is UpdateState.Checking -> {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        color = forest,
                        trackColor = RgColors.hairline,
                    )
                }
                else -> {}
            }

            // ── Actions for the current state ────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each state maps to its own buttons here.
                when (val s = state) {
                    // Idle and UpToDate share the same check button.
                    UpdateState.Idle,
                    is UpdateState.UpToDate,
                    -> {
                        Button(
                            onClick = onCheckForUpdates,
                            shape = RgShapes.sm,
                            colors = primaryColors(),
                            modifier = Modifier.testTag("update-check"),
                        ) { Text("Check for updates") }
                    }

                    UpdateState.Checking -> {
                        // Shown disabled with an empty handler, so taps are ignored while a check
                        // runs.
                        Button(
                            onClick = {},
                            enabled = false,
                            shape = RgShapes.sm,
                            colors = primaryColors(),
                        ) { Text("Checking…") }
                    }

                    is UpdateState.Available -> {
                        // Starts a download of the available release; "Check again" next to it
                        // reruns the caller's check instead.
                        Button(
                            onClick = { manager.startDownload() },
                            shape = RgShapes.sm,
                            colors = primaryColors(),
                            modifier = Modifier.testTag("update-download"),
                        ) { Text("Download update") }
                        TextButton(
                            onClick = onCheckForUpdates,
                            shape = RgShapes.sm,
                        ) { Text("Check again") }
                    }

                    is UpdateState.Downloading, is UpdateState.Verifying -> {
                        // Cancel is offered in both Downloading and Verifying, so a long
                        // verification can also be abandoned.
                        OutlinedButton(
                            onClick = { manager.cancelDownload() },
                            shape = RgShapes.sm,
                            modifier = Modifier.testTag("update-cancel"),
                        ) { Text("Cancel download") }
                    }

                    is UpdateState.ReadyToInstall -> {
                        // Reveal the install button with an animation instead of
                        // having it pop in.
                        val shown = remember { MutableTransitionState(false) }
                        // The transition state starts invisible and is then targeted to visible,
                        // so the button animates in on the first composition of this branch.
                        // Because it is remembered inside the branch, leaving ReadyToInstall and
                        // coming back creates a fresh state and replays the animation. Setting the
                        // target again on later recompositions changes nothing.
                        shown.targetState = true
                        // All three enter effects share a 220 ms tween, and the scale starts at 92
                        // % of full size.
                        AnimatedVisibility(
                            visibleState = shown,
                            enter = fadeIn(tween(220)) +
                                scaleIn(tween(220), initialScale = 0.92f) +
                                expandHorizontally(tween(220)),
                        ) {
                            Button(
                                onClick = {
                                    when (val result = manager.install(context)) {
                                        // A launched installer clears any earlier hint and the
                                        // Allow button.
                                        InstallResult.Launched -> {
                                            installHint.value = null
                                            needsPermission.value = false
                                        }
                                        // Shows the fixed permission hint and arms both the Allow
                                        // button and the resume re-check.
                                        InstallResult.NeedsPermission -> {
                                            installHint.value = UpdateInstaller.PERMISSION_HINT
                                            needsPermission.value = true
                                        }
                                        is InstallResult.Error -> {
                                            // An error shows only its message. needsPermission
                                            // stays false, so no Allow button appears and the
                                            // resume check leaves the hint alone.
                                            installHint.value = result.message
                                            needsPermission.value = false
                                        }
                                    }
                                },
                                shape = RgShapes.sm,
                                colors = primaryColors(),
                                modifier = Modifier.testTag("update-install"),
                            ) { Text("Install update") }
                        }
                    }

                    is UpdateState.Failed -> {
                        // Restart the download only if the failed manifest is still
                        // downloadable, compatible and newer than the installed
                        // build; otherwise run a new check.
                        Button(
                            onClick = {
                                val retry = s.manifest
                                if (
                                    retry != null &&
                                    retry.downloadProblem() == null &&
                                    retry.compatibilityProblem(
                                        context.packageName,
                                        Build.VERSION.SDK_INT,
                                    ) == null &&
                                    retry.isNewerThan(manager.currentVersionCode)
                                ) {
                                    // The checks short-circuit in order, so a Failed state with no
                                    // manifest goes straight to onCheckForUpdates. The SDK level
                                    // tested is that of the running device.
                                    manager.startDownload()
                                } else {
                                    onCheckForUpdates()
                                }
                            },
                            shape = RgShapes.sm,
                            colors = primaryColors(),
                            modifier = Modifier.testTag("update-retry"),
                        ) { Text("Retry") }
                        // Without a manifest the Retry button already runs a check, so a separate
                        // "Check again" would do the same thing.
                        if (s.manifest != null) {
                            TextButton(onClick = onCheckForUpdates, shape = RgShapes.sm) {
                                Text("Check again")
                            }
                        }
                    }
                }
            }

            // ── Permission / install hint ────────────────────────────────────
            installHint.value?.let { hint ->
                Text(
                    hint,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.tertiary,
                )
                // Only the NeedsPermission result shows this button. It opens the system setting,
                // and the resume effect above clears the hint on return if installs are now
                // allowed.
                if (needsPermission.value) {
                    OutlinedButton(
                        onClick = { UpdateInstaller.openInstallPermissionSettings(context) },
                        shape = RgShapes.sm,
                        modifier = Modifier.testTag("update-allow"),
                    ) { Text("Allow for CalreNia") }
                }
            }
        }

        // ── Failure detail ───────────────────────────────────────────────────
        if (state is UpdateState.Failed) {
            // state is a delegated property, so Kotlin cannot smart-cast it after the is-check;
            // the explicit cast is needed.
            ErrorCard((state as UpdateState.Failed).message)
        }

        // ── Where updates come from, always on screen ────────────────────────
        SurfaceCard {
            Text("Where updates come from", style = MaterialTheme.typography.titleMedium)
            // Only manifestHost varies in this text; the rest is fixed wording.
            Text(
                "CalreNia checks ${manager.manifestHost} for a new build when you " +
                    "open the app, at most once every 6 hours, and whenever you tap " +
                    "Check for updates. The APK is downloaded over HTTPS from the " +
                    "same host, its size and SHA-256 checksum are verified against " +
                    "the published manifest, and only then is it handed to the " +
                    "Android package installer. Nothing is installed without your " +
                    "confirmation.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
fun UpdateStatusPill(state: UpdateState) {
    // Label and tone are computed fresh from the state. The Crossfade is keyed on the pair, so a
    // colour change alone also fades. A null label, as for the placeholder UpToDate, fades to an
    // empty pill.
    val label = statusLabel(state)
    val tone = updateTone(state)
    // Crossfade, not a bare Text: the label changes in place instead of
    // blinking in as a sibling.
    Crossfade(
        targetState = label to tone,
        animationSpec = tween(200),
        label = "update-pill",
    ) { (text, color) ->
        if (text != null) {
            Text(
                text,
                style = MaterialTheme.typography.labelMedium,
                color = color,
            )
        }
    }
}

/**
 * Download progress glides to its new value instead of jumping.
 */
@Composable
fun UpdateProgressBar(
    fraction: Float,
    modifier: Modifier = Modifier,
) {
    // The fraction is clamped before it is animated: 1.2 becomes 1.0 and -0.1 becomes 0. Each new
    // value starts a 300 ms tween from wherever the bar currently is.
    val shown by animateFloatAsState(
        targetValue = fraction.coerceIn(0f, 1f),
        animationSpec = tween(300),
        label = "update-progress",
    )
    // The lambda reads the animated value, so the bar follows the tween frame by frame.
    LinearProgressIndicator(
        progress = { shown },
        modifier = modifier,
        color = forest,
        trackColor = RgColors.hairline,
    )
}

@Composable
private fun InfoRow(label: String, value: String) {
    // The label takes all spare width through weight(1f), which pushes the value to the right
    // edge.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
        )
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * A plain function with no Compose calls, so the pill's text can be checked without a UI. It
 * returns null only for UpToDate with a placeholder manifest.
 */
fun statusLabel(state: UpdateState): String? = when (state) {
    // Idle is "not asked yet".
    UpdateState.Idle -> "Not checked"
    UpdateState.Checking -> "Checking…"

    // Only a real publication earns "Up to date". With no release published
    // there is no label at all, and the pill shows nothing.
    is UpdateState.UpToDate -> if (state.manifest.isPlaceholder) null else "Up to date"
    is UpdateState.Available -> "Update available"
    is UpdateState.Downloading -> "Downloading"
    is UpdateState.Verifying -> "Verifying"
    is UpdateState.ReadyToInstall -> "Ready to install"
    is UpdateState.Failed -> "Failed"
}

/**
 * "Latest" names the release, never the placeholder.
 */
fun latestLabel(state: UpdateState): String {
    // Branch order matters. The placeholder is tested before the generic manifest case, and any
    // manifest wins over the state checks, so a Failed state whose manifest is versionName "2.0"
    // and versionCode 20 reads "2.0 (build 20)", not "Unknown". "Unknown" appears only for a
    // Failed state with no manifest.
    val manifest = state.manifestOrNull
    return when {
        manifest != null && manifest.isPlaceholder -> "No release published yet"
        manifest != null -> "${manifest.versionName} (build ${manifest.versionCode})"
        state is UpdateState.Checking -> "Checking…"
        state is UpdateState.Failed -> "Unknown"
        else -> "Not checked yet"
    }
}

/**
 * UpToDate gets the success colour even for the placeholder, but statusLabel gives no text then,
 * so nothing is drawn in it. Idle, Checking, Downloading and Verifying fall through to muted.
 */
fun updateTone(state: UpdateState): Color = when (state) {
    is UpdateState.Failed -> RgColors.danger
    is UpdateState.UpToDate -> success
    is UpdateState.Available, is UpdateState.ReadyToInstall -> RgColors.crimson2
    else -> muted
}

/**
 * Every filled Button on this screen takes these colours; the outlined and text buttons keep their
 * default styling.
 */
@Composable
private fun primaryColors(): ButtonColors =
    ButtonDefaults.buttonColors(
        containerColor = RgColors.crimson,
        contentColor = onAccent,
    )
