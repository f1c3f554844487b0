/*
 * Renders the assistant chat's rows: a finished message as either a right-aligned user bubble or a
 * full-width assistant reply, the reply still being produced with a pulsing logo, and a card for a
 * conversation moved to the archive. assistantMessagePresentation decides whether a message shows,
 * its style, whether it failed and whether it can be copied. AssistantState supplies the live turn
 * and the retry, cancel and restoreOffsite actions, which the internal wrappers at the end pass in
 * as callbacks. The shared ReadAloud flows tie the read-aloud button and its error to the one
 * message whose id matches.
 */
package com.calrenia.app.ui.features

import android.content.Context
import android.net.Uri
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.safeServerLink
import com.calrenia.app.ui.ErrorCard
import com.calrenia.app.ui.LogoMark
import com.calrenia.app.ui.MediaPhoto
import com.calrenia.app.ui.SmallLabel
import com.calrenia.app.ui.SurfaceCard
import com.calrenia.app.ui.arr
import com.calrenia.app.ui.forest
import com.calrenia.app.ui.isPhotoAttachment
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.obj
import com.calrenia.app.ui.objects
import com.calrenia.app.ui.prettyTime
import com.calrenia.app.ui.str
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgShapes
import com.calrenia.app.voice.VoiceServices
import org.json.JSONObject

/**
 * Draws one stored message; the body is built once as a column lambda and then placed either in
 * the bubble Surface or in the plain full-width Column, so both styles show the same attachments,
 * tool links, notices and buttons.
 */
@Composable
fun AssistantMessage(
    gateway: Gateway,
    message: JSONObject,
    downloading: Boolean,
    onDownload: (JSONObject) -> Unit,
    onJob: (String) -> Unit,
    onRetry: () -> Unit,
) {
    val presentation = assistantMessagePresentation(message)
    // Hidden messages produce no layout at all, not even spacing.
    if (!presentation.visible) return
    // Only the GrowerBubble style counts as the user's own message; every other style renders as
    // an assistant reply with markdown.
    val isUser = presentation.style == AssistantMessageStyle.GrowerBubble
    val clipboard = LocalClipboardManager.current
    val haptic = LocalHapticFeedback.current
    val context = LocalContext.current
    val contextPackage = message.obj("context_package")
    val scope = rememberCoroutineScope()
    // The key falls back from id to message_id to the content's hash, e.g. content "Hi" with
    // neither id gives "2337"; two id-less messages with equal text therefore share a key and
    // react to the same read-aloud state.
    val stableId = message.str("id", message.str("message_id", presentation.content.hashCode().toString()))
    // These three flows are shared by every message, so each bubble compares them with its own
    // stableId before showing play state or an error.
    val playingId by ReadAloud.current.collectAsState()
    val loadingAudio by ReadAloud.loading.collectAsState()
    val readAloudError by ReadAloud.error.collectAsState()
    // Content is drawn top to bottom: text, attachments, context pictures, effort line, tool links
    // and summary, reset notice, failure card, then the copy and read-aloud row.
    val content: @Composable ColumnScope.() -> Unit = {
            if (presentation.content.isNotBlank()) {
                if (isUser) {
                    Text(presentation.content, style = MaterialTheme.typography.bodyLarge)
                } else {
                    AssistantMarkdown(presentation.content)
                }
            }
            message.arr("attachments").objects().forEach { attachment ->
                if (isPhotoAttachment(attachment)) {
                    // Photo attachments load by id, or attachment_id when id is missing, at thumb
                    // size; other files only show their name.
                    AssistantPicture(gateway, "/api/grow_diary/media/${attachment.str("id", attachment.str("attachment_id"))}?size=thumb", attachment.str("name", "Attached photo"))
                } else {
                    SmallLabel(attachment.str("name", "Attached file"))
                }
                // One downloading flag disables every download button in the message while any
                // download runs.
                TextButton(onClick = { onDownload(attachment) }, enabled = !downloading) { Text("Download attachment") }
            }
            contextPackage.arr("pictures").objects().forEach { picture ->
                AssistantPicture(gateway, "/api/grow_diary/media/${picture.str("attachment_id")}?size=archive", picture.str("caption", "Assistant photo"))
                // The caption is passed to the picture as its label and is also printed below it
                // when present.
                if (picture.str("caption").isNotBlank()) SmallLabel(picture.str("caption"))
            }
            if (contextPackage.str("effort").isNotBlank()) {
                // The reason is appended with a separator only when non-blank, e.g. effort "high"
                // with reason "long log" shows the effortWord text followed by " effort · long
                // log".
                val reason = contextPackage.str("effort_reason").takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
                Text("${effortWord(contextPackage.str("effort"))} effort$reason", color = RgColors.ink3, style = MaterialTheme.typography.bodySmall)
            }
            message.arr("tool_calls").objects().forEach { AssistantToolLink(gateway, it, onJob) }
            if (!isUser && message.arr("tool_calls").length() > 0) {
                // Names are deduplicated and blank ones dropped, but the count on the next line
                // uses every call, so three calls of which two share a name read "3 tools used"
                // with two names listed.
                val used = message.arr("tool_calls").objects().map { toolCallName(it).words() }.filter { it.isNotBlank() }.distinct()
                val count = message.arr("tool_calls").length()
                Text("$count tools used · " + used.joinToString(", "), color = RgColors.ink3, style = MaterialTheme.typography.bodySmall)
            }
            if (contextPackage.obj("notice").str("code") == "usage_limit_reset_used") {
                val notice = contextPackage.obj("notice")
                // The remaining count is added only when the key exists and is not JSON null.
                val remaining = if (!notice.isNull("remaining")) " ${notice.str("remaining")} resets remaining." else ""
                Text("A subscription usage reset was used for this answer.$remaining", color = RgColors.ink2, style = MaterialTheme.typography.bodySmall)
            }
            if (presentation.failed) SurfaceCard {
                // Uses the server's error text from the context package, or a generic sentence
                // when it is absent.
                Text(contextPackage.str("error", "This reply could not be finished."), color = RgColors.danger, style = MaterialTheme.typography.bodyMedium)
                TextButton(onClick = onRetry) { Text("Try again") }
            }
            if (presentation.canCopy) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Copies the plain reply text, not the rendered markdown, and gives a light
                    // haptic tick.
                    TextButton(onClick = { clipboard.setText(AnnotatedString(presentation.content)); haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) }, modifier = Modifier.testTag("assistant-copy"), colors = ButtonDefaults.textButtonColors(contentColor = RgColors.ink3), content = { Text("Copy response") })
                    if (VoiceServices.available) {
                        // True only for the message whose stableId equals ReadAloud's current id;
                        // toggling passes the same id so the state stays matched.
                        val playing = playingId == stableId
                        TextButton(onClick = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); ReadAloud.toggle(context, stableId, presentation.content, scope) }, modifier = Modifier.testTag("assistant-read-aloud"), colors = ButtonDefaults.textButtonColors(contentColor = RgColors.ink3)) {
                            // Loading takes precedence over Pause, and both only for the playing
                            // message.
                            Text(if (playing && loadingAudio) "Loading…" else if (playing) "Pause" else "Read aloud")
                            Spacer(Modifier.width(5.dp))
                            if (playing) Icon(Icons.Outlined.Stop, contentDescription = null, modifier = Modifier.size(20.dp))
                            else Icon(Icons.Outlined.VolumeUp, contentDescription = null, modifier = Modifier.size(20.dp))
                        }
                    }
                    // The weighted spacer fills the rest of the row so the buttons sit at its
                    // start.
                    Spacer(Modifier.weight(1f))
                }
            }
            if (presentation.canCopy && VoiceServices.available && readAloudError.first == stableId) Text(readAloudError.second, color = RgColors.danger, style = MaterialTheme.typography.bodySmall)
    }
    if (isUser) {
        BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            // User bubbles are right-aligned and capped at 85% of the available width, e.g. 340dp
            // of 400dp.
            Surface(shape = RgShapes.xl, color = RgColors.surface, contentColor = RgColors.ink, modifier = Modifier.widthIn(max = maxWidth * 0.85f).testTag("assistant-user-message")) {
                Column(Modifier.padding(horizontal = 14.dp, vertical = 11.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
            }
        }
    } else {
        // Assistant replies take the full width with no bubble background.
        Column(Modifier.fillMaxWidth().testTag("assistant-assistant-message"), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start, content = content)
    }
}

/**
 * Shows the live turn: a status line, proposal details, tool progress, streamed text and a stop
 * button, all read from AssistantState on each recomposition.
 */
@Composable
fun AssistantRunningReply(gateway: Gateway, state: AssistantState, onJob: (String) -> Unit) {
    // Alpha eases from 0.45 to 1 in 1000 ms and back, a two-second cycle that runs as long as this
    // composable stays on screen.
    val pulse = rememberInfiniteTransition("assistant-reply-pulse").animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "assistant-mark-alpha",
    )
    val proposal = state.remoteTurn
    // Cancelling overrides streaming, which overrides the remote turn's own label; the generic
    // text shows only when none apply.
    val label = when {
        state.cancelling -> "Stopping…"
        state.streaming -> "Assistant is replying"
        proposal != null -> proposal.label
        else -> "Reply in progress"
    }
    Column(
        Modifier.fillMaxWidth().testTag("assistant-turn"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LogoMark(Modifier.graphicsLayer { alpha = pulse.value }, size = 24.dp)
            Text(label, color = RgColors.ink2, style = MaterialTheme.typography.labelLarge)
        }
        // Start time, tool and effort of the remote turn appear only while work runs without
        // streamed text.
        if (!state.streaming && state.working) {
            // A start time of zero or less counts as unknown and is hidden.
            if (proposal != null && proposal.startedTs > 0) {
                Text("Started ${prettyTime(proposal.startedTs)}", color = RgColors.ink3, style = MaterialTheme.typography.bodySmall)
            }
            if (proposal != null && proposal.tool.isNotBlank()) {
                Text(proposal.tool.words(), color = RgColors.ink2, style = MaterialTheme.typography.bodySmall)
            }
            if (proposal != null && proposal.effort.isNotBlank()) {
                Text(proposal.effort, color = RgColors.ink3, style = MaterialTheme.typography.bodySmall)
            }
        }
        if (state.notice.isNotBlank()) {
            Text(state.notice, color = RgColors.ink2, style = MaterialTheme.typography.bodySmall)
        }
        // Each tool reads Working while its status is running; otherwise a missing ok flag counts
        // as success, so only an explicit false shows Failed.
        state.tools.values.forEach { tool ->
            Text(
                tool.str("name").words() + " · " +
                    if (tool.str("status") == "running") "Working" else if (tool.optBoolean("ok", true)) "Done" else "Failed",
                color = RgColors.ink3,
                style = MaterialTheme.typography.bodySmall,
            )
            AssistantToolLink(gateway, tool, onJob)
        }
        if (state.text.isNotBlank()) {
            AssistantMarkdown(state.text)
        }
        if (state.effort.isNotBlank()) {
            Text(state.effort, color = RgColors.ink3, style = MaterialTheme.typography.bodySmall)
        }
        // Stopping is offered only for a read-only turn that has an id, is still working and is
        // not archived, and is disabled while another change is in flight.
        if (state.readOnly && state.id.isNotBlank() && state.working && !state.archived) {
            TextButton(onClick = state::cancel, enabled = !state.mutating, modifier = Modifier.testTag("assistant-stop"), content = { Text("Stop reply") })
        }
    }
}

/**
 * Card for an archived conversation; the text depends on whether this screen already holds
 * messages, and the load button appears only when supported.
 */
@Composable
fun OffsiteConversationCard(info: JSONObject, continued: Boolean, supported: Boolean, busy: Boolean, onLoad: () -> Unit) {
    SurfaceCard(Modifier.testTag("assistant-offsite")) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.CloudOff, contentDescription = null, tint = forest, modifier = Modifier.size(20.dp))
            Text("Stored in the archive", style = MaterialTheme.typography.titleMedium)
        }
        Text(offsiteConversationText(info, continued), color = muted, style = MaterialTheme.typography.bodyMedium)
        val n = info.optInt("message_count", 0)
        // Singular wording is used for exactly one message; zero or a missing count hides the
        // line.
        if (n > 0) SmallLabel(if (n == 1) "1 archived message" else "$n archived messages")
        // A missing or zero eviction time hides the moved-at line.
        if (info.optLong("evicted_ts", 0) > 0) SmallLabel("Moved ${prettyTime(info.optLong("evicted_ts"))}")
        if (info.str("summary").isNotBlank()) {
            Text(info.str("summary"), style = MaterialTheme.typography.bodyMedium)
        }
        if (supported) {
            Button(onClick = onLoad, enabled = !busy, modifier = Modifier.testTag("assistant-offsite-restore")) { Text(if (busy) "Loading…" else "Load it back") }
        } else {
            Text("Update Grow Diary to 3.3.6 or newer to load it back.", color = muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Media paths that growDiaryMediaRef recognises go to MediaPhoto with the parsed size, thumb at
 * 160dp and any other size at 220dp; unrecognised urls fall back to SignedPicture with the raw
 * url.
 */
@Composable private fun AssistantPicture(gateway: Gateway, url: String, label: String) {
    val parsed = growDiaryMediaRef(url)
    if (parsed == null) SignedPicture(gateway, url, label)
    else MediaPhoto(gateway, parsed.first, Modifier.fillMaxWidth().height(if (parsed.second == "thumb") 160.dp else 220.dp), parsed.second, label)
}

/**
 * Turns one tool call's result into action buttons: a progress button for a job, a proposal card,
 * or a review link.
 */
@Composable
private fun AssistantToolLink(gateway: Gateway, toolCall: JSONObject, onJob: (String) -> Unit) {
    val context = LocalContext.current
    val session by gateway.session.collectAsState()
    val result = toolCall.opt("result")
    // The result may be an object or a JSON string; anything else, or a string that fails to
    // parse, renders nothing.
    val value = when (result) {
        is JSONObject -> result
        is String -> runCatching { JSONObject(result) }.getOrNull()
        else -> null
    } ?: return
    val job = value.obj("job")
    // The progress button is drawn before the proposal check, so a proposal result with a job
    // shows both.
    if (job.str("id").isNotBlank()) OutlinedButton(onClick = { onJob(job.str("id")) }, content = { Text("Check progress") })
    // A proposal card ends this call early, so no review link is drawn for it.
    proposalCardCandidate(value)?.let { ProposalCard(gateway, it); return }
    // Prefers a top-level review_url and falls back to the one inside candidate.
    val reviewUrl = value.str("review_url", value.obj("candidate").str("review_url"))
    val serverUrl = session.serverUrl
    // safeServerLink is given the current session's server url; when it returns null, no review
    // button is drawn.
    if (reviewUrl.isNotBlank()) safeServerLink(serverUrl, reviewUrl)?.let {
        OutlinedButton(onClick = { openLink(context, it) }, content = { Text("Review idea") })
    }
}

/** A chat row: [AssistantMessage] with downloads saved through the screen's document picker. */
@Composable
internal fun AssistantMessageBubble(
    message: JSONObject,
    gateway: Gateway,
    state: AssistantState,
    saving: Boolean,
    onSave: (String, String) -> Unit,
    onOpenOperator: (String) -> Unit,
) = AssistantMessage(
    gateway,
    message,
    saving,
    { attachment -> onSave(attachment.str("id", attachment.str("attachment_id")), attachment.str("name", "attachment")) },
    onOpenOperator,
    state::retry,
)

/**
 * The card treats the conversation as continued whenever state already holds messages, and
 * disables loading while a change is in flight.
 */
@Composable
internal fun AssistantOffsiteCard(info: JSONObject, state: AssistantState, supported: Boolean) =
    OffsiteConversationCard(info, state.messages.isNotEmpty(), supported, state.mutating, state::restoreOffsite)

/**
 * Shows the state's current error with a retry that calls the state's retry.
 */
@Composable
internal fun AssistantErrorCard(state: AssistantState, @Suppress("UNUSED_PARAMETER") context: Context) =
    ErrorCard(state.error, state::retry)

/** Saves the attachment [attachmentId] into the document the user picked. */
internal suspend fun saveAssistantMedia(context: Context, gateway: Gateway, state: AssistantState, attachmentId: String, uri: Uri) =
    downloadAttachment(state, mutableStateOf(false), attachmentId, context, uri, gateway)
