/*
 * Shows camera stills and a live camera view. CameraTile polls single stills in a loop every 10 s
 * while the camera is available and not suspended. It keeps the last good image when a fetch
 * fails. CameraLiveDialog collects the gateway's camera stream only while the lifecycle is at
 * least STARTED. Each attempt runs through streamOnce, which sorts how it ended into a
 * StreamOutcome. One failure counter, the frame and the status are shared across attempts with a
 * CameraLiveOutcomeCollector. Normal ends and failures both count toward the limit of three in a
 * row, but a "not_found" error stops at once.
 */
package com.calrenia.app.ui.grow.cameras

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.calrenia.app.data.ApiException
import com.calrenia.app.data.Gateway
import com.calrenia.app.ui.grow.CameraView
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgLabel
import com.calrenia.app.ui.theme.RgShapes
import com.calrenia.app.ui.theme.RgType
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Stills refresh at the same 10 s cadence Home Assistant's camera proxy is polled at. */
private const val STILL_REFRESH_MS = 10_000L

/** Consecutive failed live attempts after which the dialog stops retrying. */
private const val LIVE_MAX_FAILURES = 3

/**
 * One camera cell: the latest still (refreshed while not [suspended]), the camera name and its
 * state. Tapping an available camera calls [onClick].
 */
@Composable
internal fun CameraTile(
    gateway: Gateway,
    camera: CameraView,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    suspended: Boolean = false,
) {
    // Keyed on the entity, so switching cameras drops the old picture and failure flag.
    var still by remember(camera.entityId) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(camera.entityId) { mutableStateOf(false) }
    // While the live view is open the stills pause, so the server is not polled twice.
    LaunchedEffect(camera.entityId, camera.available, suspended) {
        // Ends the effect; when `suspended` or `available` changes, the new keys start a fresh
        // loop.
        if (!camera.available || suspended) return@LaunchedEffect
        // Runs until the effect is cancelled by a key change or by leaving composition.
        while (true) {
            try {
                val bytes = fetchCameraStill(gateway, camera)
                // Decoding runs on the Default dispatcher to keep it off the main thread.
                still = withContext(Dispatchers.Default) { decodeCameraBitmap(bytes) }.asImageBitmap()
                // A failed fetch leaves `still` untouched, so the last good image stays on screen.
                failed = false
            } catch (e: CancellationException) {
                // Rethrown so cancellation stops the loop instead of being counted as a failed
                // fetch.
                throw e
            } catch (e: Exception) {
                failed = true
            }
            // Also waits after a failure, so a broken camera is retried every 10 s.
            delay(STILL_REFRESH_MS)
        }
    }
    // The tile is clickable only while the camera is available.
    Column(
        modifier
            .clip(RgShapes.md)
            .background(RgColors.surface)
            .border(1.dp, RgColors.hairline, RgShapes.md)
            .clickable(enabled = camera.available, onClickLabel = "Open live view", onClick = onClick),
    ) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(RgColors.surface2),
            contentAlignment = Alignment.Center,
        ) {
            val image = still
            if (image != null) {
                Image(image, camera.name, Modifier.matchParentSize().testTag("grow-camera-still"), contentScale = ContentScale.Crop)
            } else {
                // "No picture" shows only when there is no still and the fetch failed or the
                // camera is unavailable; otherwise "Loading…" shows before the first still.
                Text(if (failed || !camera.available) "No picture" else "Loading\u2026", style = RgType.monoSmall)
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The name takes the remaining width and is ellipsized, so the state label is never
            // pushed out.
            Text(camera.name, Modifier.weight(1f), color = RgColors.ink, style = RgType.uiSmallName, maxLines = 1, overflow = TextOverflow.Ellipsis)
            RgLabel(camera.stateText.uppercase())
        }
    }
}

/**
 * Live view of one camera: collects [Gateway.cameraStream] while the app is in the foreground,
 * shows the latest frame and the [LiveStatus] message, and retries an interrupted stream up to
 * [LIVE_MAX_FAILURES] times in a row.
 */
@Composable
internal fun CameraLiveDialog(gateway: Gateway, camera: CameraView, onClose: () -> Unit) {
    val frame = remember(camera.entityId) { mutableStateOf<ImageBitmap?>(null) }
    val status = remember(camera.entityId) { mutableStateOf<LiveStatus>(LiveStatus.Connecting) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(camera.entityId, camera.available, lifecycle) {
        if (!camera.available) {
            status.value = LiveStatus.Unavailable
            return@LaunchedEffect
        }
        // Created outside `repeatOnLifecycle`, so the count carries over a pause and resume
        // instead of starting again.
        val failures = Ref.IntRef()
        // The block starts each time the lifecycle reaches STARTED and is cancelled when it drops
        // below.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            try {
                // Connecting shows only before any frame; after a resume with a frame, the status
                // keeps its last value until it is changed.
                if (frame.value == null) status.value = LiveStatus.Connecting
                while (true) {
                    // Each attempt gets a new collector sharing the same counter, frame and
                    // status.
                    val outcome = streamOnce(gateway, camera.entityId, CameraLiveOutcomeCollector(failures, frame, status))
                    // A missing camera ends the loop without retries.
                    if (outcome == StreamOutcome.Unavailable) {
                        status.value = LiveStatus.Unavailable
                        break
                    }
                    // A stream that ends normally counts the same as a failure: at counts 1 and 2
                    // it retries, and at 3 it shows Interrupted(false) and stops.
                    failures.element++
                    val retrying = failures.element < LIVE_MAX_FAILURES
                    status.value = LiveStatus.Interrupted(retrying)
                    if (!retrying) break
                    // Waits 2 s between attempts.
                    delay(2_000)
                }
            } catch (e: CancellationException) {
                // Leaving the foreground cancels the stream; it restarts when the app returns.
                status.value = LiveStatus.Paused
                // Rethrown so that `repeatOnLifecycle` can finish cancelling; Paused is set just
                // before.
                throw e
            }
        }
    }
    // Turning off the platform width lets the surface span the screen minus its 16 dp padding.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(16.dp).testTag("grow-camera-live"),
            shape = RgShapes.lg,
            color = RgColors.surface,
            contentColor = RgColors.ink,
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(camera.name, color = RgColors.ink, style = RgType.uiTileName)
                Box(
                    Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RgShapes.md).background(RgColors.surface2),
                    contentAlignment = Alignment.Center,
                ) {
                    // The frame is drawn first, so the status message sits on top of it.
                    frame.value?.let { image ->
                        Image(image, camera.name, Modifier.matchParentSize().testTag("grow-camera-live-frame"), contentScale = ContentScale.Fit)
                    }
                    // Only statuses that carry a message show text.
                    status.value.message?.let { message ->
                        Text(message, Modifier.testTag("grow-camera-live-status"), color = RgColors.ink2, style = RgType.monoNote)
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onClose) { Text("Close", color = RgColors.ink2, style = RgType.uiButton) }
                }
            }
        }
    }
}

/** Collects one stream attempt into [collector] and says how it ended. */
private suspend fun streamOnce(gateway: Gateway, entityId: String, collector: CameraLiveOutcomeCollector): StreamOutcome =
    try {
        // `collect` returns only when the stream completes, which counts as Ended.
        gateway.cameraStream(entityId).collect(collector)
        StreamOutcome.Ended
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the generic catch, so leaving the foreground is not
        // counted as a failure.
        throw e
    } catch (e: ApiException) {
        // Only the "not_found" code means unavailable; any other API error is a failure that can
        // be retried.
        if (e.code == "not_found") StreamOutcome.Unavailable else StreamOutcome.Failed
    } catch (e: Exception) {
        StreamOutcome.Failed
    }
