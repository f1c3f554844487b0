/*
 * Renders the assistant message composer and its voice-input button with Jetpack Compose.
 * AssistantComposer reads and changes a shared AssistantState: the draft, attachments, queued
 * message, composer note and busy flags. It hands drafting, attaching and sending to the caller's
 * callbacks, and takes the send button's mode and enablement from assistantSendPresentation.
 * AssistantMicButton holds a VoiceComposerState keyed by the thread id and asks for RECORD_AUDIO
 * when it is needed. It polls the elapsed time while recording and passes the finished
 * transcription through finishRecording into the draft. Microphone denials are written into
 * state.composerNote, which the composer shows and can make tappable to open the app settings.
 */
package com.calrenia.app.ui.features

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.calrenia.app.data.Gateway
import com.calrenia.app.ui.isPhotoAttachment
import com.calrenia.app.ui.MediaPhoto
import com.calrenia.app.ui.str
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgShapes
import com.calrenia.app.ui.theme.RgType
import com.calrenia.app.voice.VoiceComposerState
import com.calrenia.app.voice.VoicePhase
import com.calrenia.app.voice.VoiceServices
import com.calrenia.app.voice.appendTranscription
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File

/**
 * Written into state.composerNote by AssistantMicButton when the permission request comes back
 * denied.
 */
private const val MIC_DENIED_NOTE = "Allow microphone access to speak your message."

/**
 * Appended to the denial note only when no rationale can be shown. AssistantComposer finds it with
 * endsWith to make the note tappable, so the note must keep this exact suffix. The leading space
 * separates it from the first sentence.
 */
private const val MIC_SETTINGS_HINT = " Enable it in the Android app settings."

/**
 * The assistant message composer: a rounded surface holding the attachment
 * chips, upload progress, queued-message hint and queue actions, helper
 * notes, the input field and its limit warnings, followed by the action row
 * (attach, effort control, mic, send/stop).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AssistantComposer(
  gateway: Gateway,
  state: AssistantState,
  effortState: AssistantEffortState,
  focus: FocusRequester,
  onDraft: (String) -> Unit,
  onAttach: () -> Unit,
  onSend: () -> Unit,
) {
  // Shared by the attach and send buttons for a light tick on each tap.
  val haptic = LocalHapticFeedback.current
  // Used by the microphone note to open the app settings.
  val context = LocalContext.current

  // The same shape is passed to background and border so the outline follows the rounded corners.
  val composerShape = RoundedCornerShape(28.dp)
  // The send button's mode and enabled flag are derived in one call from the draft, attachment
  // count, limit, thread id and busy flags. The result is not remembered, so it is recomputed on
  // every recomposition.
  val presentation = assistantSendPresentation(
    state.draft, state.attachments.size, state.maxChars,
    state.uploading, state.working, state.id, state.mutating, state.cancelling,
  )
  // Read once into a local so the null check in the queue-actions condition and the let below see
  // the same value in this composition.
  val queued = state.queued
  // Queue actions only apply while a reply is streaming in an existing thread.
  val canSendNow = state.working && state.id.isNotBlank()
  // A message counts as present when the text has a non-whitespace character or there is at least
  // one attachment. For example, an empty draft with one photo still shows the Queue button.
  val hasDraft = state.draft.isNotBlank() || state.attachments.isNotEmpty()
  // The outer column adds the screen margins; the inner column draws the rounded, bordered
  // surface.
  Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 12.dp)) {
    Column(
      Modifier.fillMaxWidth()
        .background(RgColors.surface, composerShape)
        .border(1.dp, RgColors.hairline, composerShape)
        .padding(horizontal = 12.dp, vertical = 10.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
    // Everything above the action row scrolls when it outgrows the space.
    Column(
      Modifier.fillMaxWidth().weight(1f, fill = false).verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
    if (state.attachments.isNotEmpty()) {
      // Attachment chips scroll horizontally instead of shrinking.
      Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
        content = {
          state.attachments.forEach { a ->
            // One chip: photo thumbnail or file glyph, name and a remove button.
            Surface(
              modifier = Modifier.testTag("assistant-attachment"),
              shape = RgShapes.pill, color = RgColors.surface2,
              border = BorderStroke(1.dp, RgColors.hairline),
            ) {
              // The minimum height of 48dp keeps the chip tall enough to tap. Tapping the remove
              // button replaces state.attachments with a new value that lacks this attachment.
              Row(
                Modifier.heightIn(min = 48.dp).padding(start = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
                content = {
                  // Photos with locally available bytes show a thumbnail; others keep a glyph.
                  val id = a.str("attachment_id", a.str("id"))
                  if (isPhotoAttachment(a) && gateway.mediaBytes(id) != null) {
                    // The id comes from attachment_id and falls back to id. A thumbnail is drawn
                    // only when gateway.mediaBytes returns non-null for that id.
                    MediaPhoto(gateway, id, Modifier.size(28.dp), "thumb", a.str("name", "Attached photo"), clip = RgShapes.sm)
                  } else {
                    // The content description is null because the name Text next to it labels the
                    // chip.
                    Icon(
                      if (isPhotoAttachment(a)) Icons.Outlined.Photo else Icons.Outlined.AttachFile, null,
                      modifier = Modifier.size(18.dp), tint = RgColors.ink2,
                    )
                  }
                  Text(
                    a.str("name", "Attachment"), Modifier.widthIn(max = 160.dp).padding(start = 8.dp),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                  )
                  IconButton(
                    onClick = { state.attachments = state.attachments - a },
                    modifier = Modifier
                      .size(40.dp),
                    content = { AssistantAttachmentRemoveIcon(a) },
                  )
                },
              )
            }
          }
        },
      )
    }
    // No progress value is passed, so the bar is indeterminate for as long as state.uploading is
    // true.
    if (state.uploading) {
      LinearProgressIndicator(
        Modifier.fillMaxWidth(),
      )
    }
    // Preview of the message held until the current reply finishes.
    queued?.let { entry ->
      val label = "Queued until the reply finishes: “${entry.text.take(60)}" +
        (if (entry.text.length > 60) "…" else "") + "”"
      // The preview keeps the first 60 characters and adds an ellipsis only when the text was
      // longer. A 75-character message shows 60 characters plus "…", while one of exactly 60
      // characters shows in full without it.
      Text(
        label,
        Modifier.testTag("assistant-queued"),
        color = RgColors.ink2,
        style = MaterialTheme.typography.bodySmall,
      )
    }
    // Queue / Edit / Stop-and-send, shown while a reply streams and there is
    // something to send or a queued message to edit.
    if (canSendNow && (queued != null || hasDraft)) {
      // FlowRow lets the two buttons wrap onto a second line when the width is narrow.
      FlowRow(Modifier.fillMaxWidth()) {
        // While a message is queued, the first button edits it, and the Queue button is not
        // offered.
        if (queued != null) {
          TextButton(
            onClick = { state.editQueued() },
            modifier = Modifier.testTag("assistant-queued-edit"),
            content = { QueuedEditLabel() },
          )
        } else {
          // Queue calls the same onSend as the send button. Its enablement comes from
          // assistantCanQueue with the same draft, count, limit and busy inputs, but with a
          // constant false in the last position.
          TextButton(
            onClick = onSend,
            modifier = Modifier.testTag("assistant-queue"),
            enabled = assistantCanQueue(
              state.draft, state.attachments.size, state.maxChars,
              state.uploading, state.working, state.id, false,
            ),
            content = { QueueLabel() },
          )
        }
        // Stop and send does not depend on the draft here. It is disabled only while
        // state.mutating or state.uploading is true.
        TextButton(
          onClick = { state.stopAndSend() },
          modifier = Modifier.testTag("assistant-stop-send"),
          enabled = !state.mutating && !state.uploading,
          content = { StopSendLabel() },
        )
      }
    }
    // Helper note; a note ending with the settings hint opens the app settings when tapped.
    if (state.composerNote.isNotBlank()) {
      // Recovery is detected by the suffix alone, so any note ending with MIC_SETTINGS_HINT
      // becomes tappable.
      val recoverable = state.composerNote.endsWith(MIC_SETTINGS_HINT)
      val noteModifier = if (recoverable) Modifier.clickable { openAppSettings(context) } else Modifier
      Text(
        state.composerNote,
        noteModifier,
        color = RgColors.ink2,
        style = MaterialTheme.typography.bodySmall,
      )
    }
    // Borderless input; the surface around it carries the border.
    BasicTextField(
      value = state.draft, onValueChange = onDraft,
      modifier = Modifier
        .fillMaxWidth().padding(6.dp).heightIn(min = 40.dp).focusRequester(focus)
        .testTag("assistant-input")
        .semantics(mergeDescendants = false) { contentDescription = "Message the assistant" },
      textStyle = MaterialTheme.typography.bodyLarge.copy(color = RgColors.ink),
      maxLines = 6,
      cursorBrush = SolidColor(RgColors.crimson2),
      decorationBox = { inner ->
        Box(contentAlignment = Alignment.TopStart) {
          // isEmpty is used rather than isBlank, so a draft of spaces hides the placeholder even
          // though hasDraft treats it as empty.
          if (state.draft.isEmpty()) {
            Text("Message the assistant", color = RgColors.ink3, style = MaterialTheme.typography.bodyLarge)
          }
          // inner() is drawn after the placeholder so the editable text sits above it in the Box.
          inner()
        }
      },
    )
    // Only a warning; the field does not cap the input. With maxChars at 4000, a 4001-character
    // draft shows this line.
    if (state.draft.length > state.maxChars) {
      Text("Keep your message under ${state.maxChars} characters.", color = RgColors.danger, style = MaterialTheme.typography.bodySmall)
    }
    // The limit of 20 is also hard-coded in the attach button. With 23 attachments this reads
    // "Remove 3 attachments…".
    if (state.attachments.size > 20) {
      Text("Remove ${state.attachments.size - 20} attachments before sending (20 maximum).", color = RgColors.amber, style = MaterialTheme.typography.bodySmall)
    }
    }
    // Action row: attach · effort (weight 1) · mic · send/stop.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      // Disabled while uploading and once the count reaches 20, matching the warning above.
      FilledIconButton(
        onClick = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); onAttach() },
        modifier = Modifier.size(40.dp)
          .testTag("assistant-attach"),
        enabled = !state.uploading && state.attachments.size < 20,
        shape = RgShapes.circle,
        colors = IconButtonDefaults.filledIconButtonColors(
          containerColor = RgColors.elev, contentColor = RgColors.ink2,
        ),
        content = { AttachIcon() },
      )
      // The weighted Row takes the width left over between attach and mic. This stretches the
      // effort control and pushes the mic and send buttons to the end.
      Row(Modifier.weight(1f)) {
        AssistantEffortControl(gateway, effortState, Modifier.weight(1f).padding(start = 4.dp))
      }
      // Without voice services, a 40dp spacer fills the mic button's slot so the send button keeps
      // its position.
      if (VoiceServices.available) {
        AssistantMicButton(state)
      } else {
        Spacer(Modifier.width(40.dp))
      }
      val sendLabel = "Send message"
      // In Stop mode the same button calls state.cancel() instead of onSend. The test tag, icon
      // and description switch with the mode.
      FilledIconButton(
        onClick = {
          haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
          if (presentation.mode == AssistantSendMode.Stop) state.cancel() else onSend()
        },
        modifier = Modifier
          .size(40.dp)
          .testTag(if (presentation.mode == AssistantSendMode.Stop) "assistant-stop" else "assistant-send"),
        enabled = presentation.enabled,
        shape = RgShapes.circle,
        colors = IconButtonDefaults.filledIconButtonColors(
          containerColor = RgColors.crimson2, contentColor = RgColors.onAccent,
          disabledContainerColor = RgColors.surface2, disabledContentColor = RgColors.ink4,
        ),
      ) {
        // The content description is the only label the button has, so it changes with the mode.
        Icon(
          if (presentation.mode == AssistantSendMode.Stop) Icons.Outlined.Stop else Icons.Outlined.ArrowUpward,
          if (presentation.mode == AssistantSendMode.Stop) "Stop reply" else sendLabel,
          Modifier.size(22.dp),
        )
      }
    }
    }
  }
}

/** Opens this app's details page in the system settings; failures are ignored. */
private fun openAppSettings(context: Context) {
  // runCatching drops any exception from startActivity, such as no activity handling the settings
  // intent, so the tap just does nothing.
  runCatching {
    // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a Context that is not an Activity.
    context.startActivity(
      Intent(
        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.packageName, null),
      ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
  }
}

/** Walks the [ContextWrapper] chain to the hosting Activity, or null if there is none. */
private fun Context.findActivity(): Activity? {
  // Climbs through baseContext until an Activity is found.
  var current = this
  while (current !is Activity) {
    // A Context that is neither an Activity nor a wrapper ends the search with null.
    if (current !is ContextWrapper) return null
    current = current.baseContext
  }
  // The cast always succeeds because the loop exits only once current is an Activity.
  return current as Activity
}

/**
 * Mic control: a tap records (elapsed timer and pulsing button while
 * recording), the next tap stops and transcribes into the draft, and a
 * spinner shows while transcribing. RECORD_AUDIO is requested on the tap
 * when not yet granted; a denial explains itself in the composer note.
 */
@Composable
private fun AssistantMicButton(state: AssistantState) {
  val context = LocalContext.current
  val haptic = LocalHapticFeedback.current
  val scope = rememberCoroutineScope()
  // Keyed by state.id: switching threads builds a new VoiceComposerState, and the DisposableEffect
  // on the same key receives the old one. Recorder, transcriber and output file are passed as
  // lambdas rather than values. The recorder factory gets the application context. Each file name
  // carries the current millisecond time in cacheDir.
  val voice = remember(state.id) {
    VoiceComposerState(
      recorder = { VoiceServices.recorderFactory(context.applicationContext) },
      transcriber = { VoiceServices.transcriber },
      outputFile = { File(context.cacheDir, "voice-${System.currentTimeMillis()}.m4a") },
    )
  }
  // Collected as Compose state so each phase change recomposes the button and restarts the effects
  // keyed on it.
  val phase by voice.phase.collectAsState()
  // This remember has no key, unlike voice, so the value is reset only by the recording effect
  // below.
  var elapsedMs by remember { mutableLongStateOf(0L) }
  // Recording is matched by type and Transcribing by equality.
  val recording = phase is VoicePhase.Recording
  val transcribing = phase == VoicePhase.Transcribing

  // A grant starts recording right away; a denial sets the composer note.
  val permissionLauncher = rememberLauncherForActivityResult(
    ActivityResultContracts.RequestPermission(),
  ) { granted ->
    if (granted) voice.start() else {
      // Without a rationale to show, only the app settings can re-enable the permission.
      val permanentlyDenied = context.findActivity()?.let {
        // A false rationale answer after a denial is taken as a permanent denial. When no Activity
        // is found, the elvis operator yields false, so no settings hint is added.
        !ActivityCompat.shouldShowRequestPermissionRationale(
          it,
          Manifest.permission.RECORD_AUDIO,
        )
      } ?: false
      // A permanent denial reads "Allow microphone access to speak your message. Enable it in the
      // Android app settings.", which AssistantComposer then makes tappable.
      state.composerNote = MIC_DENIED_NOTE + if (permanentlyDenied) {
        MIC_SETTINGS_HINT
      } else {
        ""
      }
    }
  }

  // Uses the same key as voice, so AssistantMicDisposer receives the instance that belongs to the
  // current thread id.
  DisposableEffect(state.id) { AssistantMicDisposer(voice) }
  // A failure becomes the composer note and is cleared for the next attempt.
  LaunchedEffect(phase) {
    (phase as? VoicePhase.Failed)?.let {
      // The message is copied into the note before dismissError is called.
      state.composerNote = it.message
      voice.dismissError()
    }
  }
  // Polls the elapsed time while recording and finishes when the recorder stops by itself.
  LaunchedEffect(recording) {
    // Resetting when recording stops makes the next recording's timer start from zero.
    if (!recording) elapsedMs = 0
    // recording is this effect's key, so the loop ends either through break or when the effect is
    // cancelled as recording flips to false.
    while (recording) {
      elapsedMs = voice.elapsedMillis
      // When the recorder reports stopped without a tap, the same finish path as a manual stop
      // runs once and the loop exits.
      if (voice.recorderStopped) {
        finishRecording(scope, voice, state, haptic)
        break
      }
      // Polling every 250 ms refreshes the shown time four times a second.
      delay(250)
    }
  }

  Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
    if (recording) {
      Text(
        formatElapsed(elapsedMs),
        Modifier.padding(end = 6.dp).testTag("assistant-mic-elapsed"),
        color = RgColors.crimson2, style = RgType.monoLabel,
      )
    }
    // The infinite transition exists only while recording. It fades alpha between 0.55 and 1 over
    // 1000 ms each way, while a null pulse leaves alpha at 1.
    val pulse = if (recording) {
      rememberInfiniteTransition("assistant-mic-pulse").animateFloat(
        initialValue = 0.55f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1000, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "assistant-mic-alpha",
      )
    } else {
      null
    }
    FilledIconButton(
      onClick = {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        when {
          // Recording is checked first, so a tap during a recording stops it. Otherwise the
          // permission is checked on every tap: if granted, recording starts at once; if not, the
          // launcher opens, and its callback starts recording on a grant.
          recording -> finishRecording(scope, voice, state, haptic)
          ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED -> voice.start()
          else -> permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
      },
      modifier = Modifier
        .size(40.dp)
        .graphicsLayer { alpha = pulse?.value ?: 1f }
        .testTag("assistant-mic"),
      // Stays enabled while recording so the tap can stop it.
      enabled = recording ||
        (!transcribing && !state.working && !state.uploading),
      shape = RgShapes.circle,
      colors = if (recording) {
        // Accent colors mark the active recording; the disabled colors below only matter when not
        // recording, since the button stays enabled then.
        IconButtonDefaults.filledIconButtonColors(
          containerColor = RgColors.crimson2, contentColor = RgColors.onAccent,
        )
      } else {
        IconButtonDefaults.filledIconButtonColors(
          containerColor = RgColors.elev, contentColor = RgColors.ink2,
          disabledContainerColor = RgColors.elev, disabledContentColor = RgColors.ink4,
        )
      },
    ) {
      // The spinner replaces the icon during transcription, while the button is disabled.
      if (transcribing) {
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = RgColors.ink2)
      } else {
        Icon(
          if (recording) Icons.Outlined.Stop else Icons.Outlined.Mic,
          if (recording) "Stop recording" else "Speak your message",
          Modifier.size(22.dp),
        )
      }
    }
  }
}

/** Stops recording, transcribes, and appends the text to the draft when there is any. */
private fun finishRecording(
  scope: kotlinx.coroutines.CoroutineScope,
  voice: VoiceComposerState,
  state: AssistantState,
  haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
) {
  // Runs in the composable's remembered scope, so the job is cancelled if the mic button leaves
  // composition.
  scope.launch {
    // When finish returns null, the draft is left unchanged and there is no haptic.
    val text = voice.finish() ?: return@launch
    // The transcription is merged by appendTranscription with state.maxChars, and the result goes
    // through updateDraft rather than a direct assignment.
    state.updateDraft(appendTranscription(state.draft, text, state.maxChars))
    // A second tick confirms that the text reached the draft.
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
  }
}

/**
 * These small composables supply the button text and the attach icon used as button content in
 * AssistantComposer.
 */
@Composable
private fun QueuedEditLabel() = Text("Edit queued message")

@Composable
private fun QueueLabel() = Text("Queue")

@Composable
private fun StopSendLabel() = Text("Stop and send")

@Composable
private fun AttachIcon() = Icon(Icons.Outlined.AttachFile, "Attach photos or files", Modifier.size(22.dp))
