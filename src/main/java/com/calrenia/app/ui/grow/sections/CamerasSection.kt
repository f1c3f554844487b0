package com.calrenia.app.ui.grow.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.calrenia.app.data.Gateway
import com.calrenia.app.ui.grow.CameraView
import com.calrenia.app.ui.grow.cameras.CameraTile

/**
 * The cameras section body: the responsive grid the habit's cameras fill. Each cell is the shared [CameraTile];
 * [suspended] is handed to every tile at once. Nothing is drawn when there are no cameras.
 */
@Composable
fun CamerasGrid(
    gateway: Gateway,
    cameras: List<CameraView>,
    onOpen: (CameraView) -> Unit,
    modifier: Modifier = Modifier,
    suspended: Boolean = false,
) {
    // Returning early skips the padded box, and it keeps the camera-count cap on columns at 1 or
    // more.
    if (cameras.isEmpty()) return
    BoxWithConstraints(
        modifier.fillMaxWidth().padding(horizontal = growGutter),
    ) {
        // 12dp grid gap; the column count fits as many 160dp-wide tiles as the live width holds.
        val gap = 12.dp
        // Counts n tiles with n - 1 gaps. A 360dp width gives (360 + 12) / 172 ≈ 2.16, truncated
        // to 2 columns.
        val capacity = ((maxWidth + gap) / (160.dp + gap)).toInt()
        // The floor of 1 keeps a width under one tile from giving chunked a zero size, which it
        // rejects. The cap at the camera count lets a few cameras share the full width instead of
        // leaving empty weighted columns.
        val columns = capacity.coerceAtLeast(1).coerceAtMost(cameras.size)
        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
            cameras.chunked(columns).forEach { row ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { camera ->
                        // Each tile is tagged with its camera's entity id.
                        Box(Modifier.weight(1f).testTag("grow-camera-${camera.entityId}"), contentAlignment = Alignment.TopStart) {
                            CameraTile(gateway, camera, onClick = { onOpen(camera) }, modifier = Modifier.fillMaxWidth(), suspended = suspended)
                        }
                    }
                    // Fill the partial last row with equally weighted empty slots, so its tiles keep the same
                    // column width they get on a full row instead of stretching across the whole row.
                    repeat(columns - row.size) { Box(Modifier.weight(1f)) }
                }
            }
        }
    }
}
