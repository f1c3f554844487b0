/*
 * Draws a full-width, tappable update banner from an UpdateState and builds its message.
 * UpdateBanner returns early, drawing nothing, when there is no update or no manifest; otherwise
 * it shows a message and an action label side by side. The message (from bannerText) and the label
 * both depend on the same check, whether the state is ReadyToInstall, so the two always match.
 */
package com.calrenia.app.update

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Slim banner announcing an available update. Renders nothing unless
 * [state] has an update with a manifest; tapping it calls [onOpen].
 */
@Composable
fun UpdateBanner(
    state: UpdateState,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    if (!state.hasUpdate) return
    // The manifest supplies the version name used in the text, so a missing manifest also hides
    // the banner.
    val manifest = state.manifestOrNull ?: return
    // The caller's modifier is applied before the full-width, click and test-tag modifiers, and
    // the whole surface responds to taps.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .testTag("update-banner"),
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Weight 1f gives the message all the width the label leaves, so the label stays at
            // the end of the row.
            Text(
                text = bannerText(manifest, state),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The label reads "Install" for ReadyToInstall and "Update" for every other state that
            // has an update.
            Text(
                text = if (state is UpdateState.ReadyToInstall) "Install" else "Update",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * Example: versionName "2.4.0" in ReadyToInstall gives "CalreNia 2.4.0 is ready to install"; any
 * other state gives "CalreNia 2.4.0 is available".
 */
fun bannerText(manifest: UpdateManifest, state: UpdateState): String {
    val suffix = if (state is UpdateState.ReadyToInstall) "is ready to install" else "is available"
    return "CalreNia ${manifest.versionName} $suffix"
}
