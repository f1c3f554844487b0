/*
 * Renders the Grow Control dashboard from two flows: the GrowViewModel's state and the gateway's
 * session. GrowScreen shows a spinner until the state has data, then hands over to GrowContent,
 * which turns section flags and non-empty lists into keyed LazyColumn items. Controls in the bars
 * and sections call back into the view model by entity id, and whether writes are allowed is taken
 * from the session. The id of an open live camera is held in saveable state, and the dialog closes
 * itself once that camera leaves the state.
 */
package com.calrenia.app.ui.grow

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.Phase
import com.calrenia.app.ui.grow.cameras.CameraLiveDialog
import com.calrenia.app.ui.grow.sections.FanAutoNote
import com.calrenia.app.ui.grow.sections.GrowApplyBar
import com.calrenia.app.ui.grow.sections.GrowTopBar
import com.calrenia.app.ui.grow.sections.growGutter
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgSectionHeader
import com.calrenia.app.ui.theme.RgShapes
import com.calrenia.app.ui.theme.RgType
import kotlin.math.max

const val SETUP_MISSING_TITLE = "Grow Control entities not found on this server"

/**
 * The Grow Control dashboard; controls write through [GrowViewModel].
 */
@Composable
fun GrowScreen(
  gateway: Gateway,
  content: @Composable () -> Unit = {},
  onEntityChange: (String, String) -> Unit = { _, _ -> },
  onDismiss: () -> Unit = {},
) {
  // The key includes the gateway's identity hash, so a different Gateway instance gets its own
  // view model rather than reusing one the factory built for an earlier gateway.
  val vm: GrowViewModel = viewModel(
    key = "grow-${System.identityHashCode(gateway)}",
    factory = GrowViewModel.factory(gateway),
  )
  // Both flows are collected only while the lifecycle is at least STARTED, so nothing is collected
  // while the screen is in the background.
  val state by vm.state.collectAsStateWithLifecycle()
  val session by gateway.session.collectAsStateWithLifecycle()
  // Demo sessions count as live in any phase; otherwise only CONNECTED does. For example, a
  // non-demo session in any other phase gives live = false, and the apply bar receives true.
  val live = session.isDemo || session.phase == Phase.CONNECTED
  // Null means no dialog is open; the id survives configuration changes so an open camera dialog
  // reopens.
  var camera by rememberSaveable { mutableStateOf<String?>(null) }

  Column(
    Modifier
      .fillMaxSize()
      .background(RgColors.bg)
      .drawBehind {
        // Soft glow from just above the top edge.
        drawRect(
          Brush.radialGradient(
            colors = listOf(RgColors.pageGlow, Color.Transparent),
            center = Offset(size.width / 2, 320.dp.toPx() * -0.1f),
            radius = 0.6f * max(size.width, 600.dp.toPx()),
          ),
        )
      }
      .testTag("grow-screen"),
  ) {
    GrowApplyBar(
      state.bar,
      !live,
      vm::discard,
      vm::apply,
      reopening = session.reopening,
    )
    // Before the first data arrives, both the mute-duration and VPD-automation controls are shown;
    // after that, each follows its section flag.
    GrowTopBar(
      "2.3.0",
      live,
      state.buzzer,
      state.vpdAutomation,
      { vm.toggle("switch.brummer_mute") },
      { minutes -> vm.setMuteDuration(minutes) },
      { vm.toggle("input_boolean.vpd_control_auto") },
      showMuteDuration = !state.hasData || state.sections.muteDuration,
      showVpdAutomation = !state.hasData || state.sections.vpdAutomation,
      writesEnabled = session.growWritesAllowed,
    )
    // Before the first data, the caller's content sits above a spinner that fills the remaining
    // height. Once data exists, the same content moves into the list's banner item and scrolls
    // with the sections.
    if (!state.hasData) {
      Column(Modifier.fillMaxWidth()) { content() }
      WaitingForHomeAssistant(Modifier.weight(1f))
    } else {
      GrowContent(
        state = state,
        vm = vm,
        gateway = gateway,
        content = content,
        onEntityChange = onEntityChange,
        onCamera = { camera = it.entityId },
        cameraOpen = camera != null,
        modifier = Modifier.weight(1f),
      )
    }
  }

  // Clearing the id runs in an effect keyed by that id, not during composition; the dialog simply
  // stops rendering on the pass where the camera is missing.
  camera?.let { id ->
    val view = state.cameras.firstOrNull { it.entityId == id }
    if (view == null) {
      // The camera left the payload — close the dialog.
      LaunchedEffect(id) { camera = null }
    } else {
      CameraLiveDialog(gateway, view) { camera = null }
    }
  }
}

/**
 * The scrolling body of the dashboard: one [LazyColumn] item per visible section.
 */
@Composable
private fun GrowContent(
  state: GrowState,
  vm: GrowViewModel,
  gateway: Gateway,
  content: @Composable () -> Unit,
  onEntityChange: (String, String) -> Unit,
  onCamera: (CameraView) -> Unit,
  cameraOpen: Boolean,
  modifier: Modifier = Modifier,
) {
  // These lambdas only forward entity ids and arguments to the view model, so section items never
  // hold the view model themselves for these actions.
  val onToggle = { id: String -> vm.toggle(id) }
  val onStep = { id: String, dir: Int -> vm.step(id, dir) }
  val onSetTime = { id: String, h: Int, m: Int -> vm.setTime(id, h, m) }
  val tent = state.tent
  val sections = state.sections

  LazyColumn(
    modifier.fillMaxWidth().testTag("grow-list"),
    contentPadding = PaddingValues(bottom = 28.dp),
  ) {
    // Every item has a fixed key, so scroll position and item state survive when sections appear
    // or disappear. LazyColumn throws on duplicate keys.
    // At least 1 dp high, so the list keeps the banner as its first item while there is none to
    // show, and a banner that appears while the list is at its top is on screen.
    item(key = "banner") { Box(Modifier.heightIn(min = 1.dp)) { GrowScreenBannerItem(content)(this@item) } }
    // Copied to a local so the null check smart-casts it for the item lambda.
    val message = state.message
    if (message != null) {
      item(key = "message") { with(GrowMessageItem(message, vm)) { invoke() } }
    }
    if (!sections.setupFound) {
      item(key = "setup-missing") { SetupMissingCard() }
    }
    if (state.indicators.isNotEmpty()) {
      item(key = "indicators") { with(GrowIndicatorsItem(state, onEntityChange)) { invoke() } }
    }
    if (sections.power) {
      item(key = "power") { GrowPowerCardItem(state, vm, sections)(this) }
    }
    // The tents flag gates stage tabs, ring and chart; the light and VPD blocks also require the
    // selected tent's id to be listed in their own sets.
    if (sections.tents) {
      item(key = "stage-tabs") { StageTabsItem(state, vm)(this) }
      item(key = "ring") { RingCardItem(tent, state)(this) }
    }
    if (sections.lightTents.contains(tent.id)) {
      item(key = "light") { LightBlockItem(tent, onToggle, onSetTime)(this) }
    }
    if (sections.vpdTents.contains(tent.id)) {
      item(key = "vpd") { VpdBlockItem(tent, onToggle, onStep)(this) }
    }
    if (sections.tents) {
      item(key = "chart") { with(GrowChartItem(state, vm)) { Content() } }
    }
    if (state.rooms.isNotEmpty()) {
      item(key = "rooms-header") { GrowScreenRoomsHeaderItem(state)(this) }
      // A room step is sent to the room's target entity; a room with no target ignores the step.
      val rooms = GrowRoomItem(state.rooms) { room, dir -> room.target?.let { onStep(it.entity, dir) } }
      // Keys come from entity ids, so two rooms with the same entityId would make LazyColumn
      // throw.
      items(state.rooms.size, key = { "room-${state.rooms[it].entityId}" }) { index -> with(rooms) { Content(index) } }
    }
    if (sections.roomEstimator) {
      item(key = "room-estimated-header") { GrowScreenRoomEstimatorHeaderItem(state)(this) }
      item(key = "room-estimated") { GrowScreenRoomEstimatorBlockItem(state)(this) }
    }
    if (sections.exhaust) {
      item(key = "exhaust-header") { GrowScreenExhaustHeaderItem(state)(this) }
      item(key = "exhaust") { GrowScreenExhaustBlockItem(state, onToggle, onStep)(this) }
    }
    if (state.fans.isNotEmpty()) {
      item(key = "airflow-header") { GrowScreenAirflowHeaderItem(state)(this) }
      // The note is only reachable inside the airflow section: it needs at least one fan as well
      // as the exhaust flag.
      if (state.exhaust.autoNoteVisible) {
        item(key = "fan-auto-note") { FanAutoNote() }
      }
      item(key = "airflow") { GrowScreenAirflowStripItem(state, onStep, onEntityChange)(this) }
    }
    if (state.devices.isNotEmpty()) {
      item(key = "devices-header") { GrowScreenDevicesHeaderItem(state)(this) }
      item(key = "devices") { with(GrowDevicesItem(state, onToggle, vm)) { invoke() } }
    }
    if (sections.battery) {
      item(key = "status-header") { RgSectionHeader("Status") }
      item(key = "battery") { with(GrowBatteryItem(state)) { invoke() } }
    }
    if (state.cameras.isNotEmpty()) {
      item(key = "cameras-header") { with(GrowCamerasHeaderItem(state)) { invoke() } }
      item(key = "cameras") { with(GrowCamerasItem(gateway, state, onCamera, cameraOpen)) { invoke() } }
    }
    if (state.supplementalLights.isNotEmpty()) {
      item(key = "supplemental-header") { with(GrowSupplementalHeaderItem(state)) { invoke() } }
      item(key = "supplemental") { with(GrowSupplementalLightsItem(state, vm, onToggle, onSetTime)) { invoke() } }
    }
    // Pads by the navigation bar height so the last section clears the system bar, on top of the
    // list's 28 dp bottom padding.
    item(key = "bottom-inset") { Spacer(Modifier.navigationBarsPadding()) }
  }
}

/**
 * Shown when the server has no Grow Control climate controller / Fan
 * Automation entities; only sections with data are listed.
 */
@Composable
private fun SetupMissingCard() {
  // Modifier order matters: the first padding acts as an outer margin, then clip, background and
  // border apply to the inset area, and the last padding spaces the text inside the border.
  Column(
    Modifier
      .fillMaxWidth()
      .padding(start = growGutter, top = 12.dp, end = growGutter)
      .clip(RgShapes.md)
      .background(RgColors.surface)
      .border(1.dp, RgColors.hairline, RgShapes.md)
      .padding(horizontal = 16.dp, vertical = 14.dp)
      .testTag("grow-setup-missing"),
    verticalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    Text(SETUP_MISSING_TITLE, color = RgColors.ink, style = RgType.uiTileName)
    Text(
      "Most climate controller and Fan Automation entities are missing on this server, so only sections with data are shown.",
      color = RgColors.ink2,
      style = RgType.monoSmall,
    )
  }
}

/**
 * Fills the remaining height and centres a spinner with a note; GrowScreen shows it while the
 * state has no data.
 */
@Composable
private fun WaitingForHomeAssistant(modifier: Modifier = Modifier) {
  Box(
    modifier.fillMaxSize().testTag("grow-waiting"),
    contentAlignment = Alignment.Center,
  ) {
    Column(
      verticalArrangement = Arrangement.spacedBy(14.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      CircularProgressIndicator(
        color = RgColors.crimson2,
        strokeWidth = 2.dp,
        trackColor = RgColors.surface2,
      )
      Text("Waiting for Home Assistant\u2026", color = RgColors.ink2, style = RgType.monoNote)
    }
  }
}

@Composable
internal fun MessageRow(message: String, onDismiss: () -> Unit) {
  // The outer padding comes before the shaped background, so it works as a margin around the red
  // box, and the inner padding only insets the content.
  Row(
    Modifier
      .fillMaxWidth()
      .padding(start = growGutter, top = 10.dp, end = growGutter)
      .background(RgColors.dangerDim, RgShapes.sm)
      .padding(start = 12.dp, end = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Weight 1f gives the text all width the button leaves, so long messages wrap and the Dismiss
    // button stays at the end.
    Text(
      message,
      Modifier.weight(1f).padding(vertical = 10.dp),
      color = RgColors.indicatorAlertText,
      style = RgType.monoSmall,
    )
    TextButton(onClick = onDismiss) { Text("Dismiss") }
  }
}
