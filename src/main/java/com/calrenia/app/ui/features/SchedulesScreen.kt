/*
 * Lists the assistant's schedules alongside cards for the plant review, watched tent lights, the
 * operator page, the next backup and Home Assistant automations. One effect keyed on `revision`
 * loads the schedules, review status, AI settings and git config in turn, and every item in
 * `gateway.changes` passes through a collector holding that counter. Which view shows is chosen
 * from state on each composition: an open conversation first, then the editor, else the main page,
 * which gets every state holder through `SchedulesScreenContent`. A row action waits in
 * `confirmation` until the dialog is confirmed, then `onRoutineItemAction` maps it through
 * `scheduleCommand`. The two `on…Action` functions take type-erased state holders and cast them
 * back to the types listed in their comments.
 */
package com.calrenia.app.ui.features

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import com.calrenia.app.data.ApiException
import com.calrenia.app.data.Gateway
import com.calrenia.app.ui.ErrorCard
import com.calrenia.app.ui.SmallLabel
import com.calrenia.app.ui.StatusPill
import com.calrenia.app.ui.jsonOf
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.prettyTime
import com.calrenia.app.ui.str
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Assistant schedules (list, create, edit, enable, run now, delete) with the plant review, tent
 * light, operator, backup and automation cards.
 */
@Composable
internal fun SchedulesScreen(
    gateway: Gateway,
    onBack: () -> Unit,
    serverZone: ZoneId?,
    diaryAvailable: Boolean,
    onReview: (() -> Unit)?,
    onOpenGrow: (() -> Unit)?,
) {
    val error = remember { mutableStateOf("") }
    // Key of the load effect; it is also bumped after every successful row action.
    val revision = remember { mutableIntStateOf(0) }
    val reviewError = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    val reviewLoading = remember { mutableStateOf(false) }
    val operatorLoading = remember { mutableStateOf(false) }
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Built by `reviewSchedule` from the raw status and the time of the load.
    val review = remember { mutableStateOf<ReviewSchedule?>(null) }
    // Set to false only when the server answers "unsupported_command" or "unknown_command"; this
    // also hides the add button.
    val assistantAvailable = remember { mutableStateOf(true) }
    val result = remember { mutableStateOf<JSONObject?>(null) }
    val conversationId = remember { mutableStateOf("") }
    val conversationTitle = remember { mutableStateOf("") }
    // The row and the action name waiting for confirmation; while it is non-null the dialog at the
    // end of this function is shown.
    val confirmation = remember { mutableStateOf<Pair<JSONObject, String>?>(null) }
    val busy = remember { mutableStateOf(false) }
    // A blank id with `editor` true means a new schedule; a non-blank id picks the row to edit.
    val selectedId = remember { mutableStateOf("") }
    val editor = remember { mutableStateOf(false) }
    val aiSettings = remember { mutableStateOf<JSONObject?>(null) }
    val reviewUrl = remember { mutableStateOf("") }
    val showAutomations = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Falls back to the device's zone when the server gives none.
    val zone = serverZone ?: ZoneId.systemDefault()
    val entities by gateway.entities.collectAsState()

    // All calls run one after another in this coroutine; each sits in its own `runCatching`, so a
    // failure in one does not skip the ones after it.
    LaunchedEffect(revision.intValue) {
        if (diaryAvailable) {
            // Disabled schedules are requested too, so paused rows stay listed and can be resumed.
            runCatching { asRows(gateway.call("schedule/list", jsonOf("include_disabled" to true)), "schedules") }
                .onSuccess { rows.value = it; error.value = ""; assistantAvailable.value = true }
                .onFailure {
                    // A server without schedules hides the section rather than showing an error.
                    if ((it as? ApiException)?.code in setOf("unsupported_command", "unknown_command")) assistantAvailable.value = false
                    else error.value = plainError(it, "Could not load the schedules.")
                }
            reviewLoading.value = true
            runCatching { asObject(gateway.call("review/status")) }
                .onSuccess { review.value = reviewSchedule(it, Instant.now()); reviewError.value = "" }
                .onFailure { reviewError.value = plainError(it, "Could not load the plant review.") }
            // Failures are ignored, and `aiSettings` keeps its previous value, which is null
            // before any successful load.
            runCatching { aiSettings.value = asObject(gateway.call("config/get_ai")) }
            reviewLoading.value = false
            operatorLoading.value = true
            // Same here: on failure `reviewUrl` keeps its old value, and the operator card shows
            // no button while it is blank.
            runCatching { reviewUrl.value = asObject(gateway.call("config/get_git")).str("review_url") }
            operatorLoading.value = false
        }
        // Cleared even when the diary is unavailable and no call was made.
        loading.value = false
    }
    LaunchedEffect(gateway) { gateway.changes.collect(SchedulesScreenFlowCollector(revision)) }

    // Looked up again on every composition; once the selected schedule disappears from `rows`,
    // this is null while `selectedId` is still set.
    val selected = rows.value.firstOrNull { it.str("id") == selectedId.value }
    // An open conversation takes precedence over both the editor and the list.
    if (conversationId.value.isNotBlank()) {
        ScheduleConversation(gateway, conversationId.value, conversationTitle.value) { conversationId.value = "" }
        return
    }
    // A blank selection with the editor open creates a new schedule.
    if (editor.value && (selected != null || selectedId.value.isBlank())) {
        // Reached only for a new schedule or an id still found in `rows`; a stale id with `editor`
        // true falls through to the main page instead.
        ScheduleEditor(gateway, selected, scope, selectedId, editor)
        return
    }
    FeaturePage("Schedules", "Scheduled tasks and Home Assistant activity", onBack, {
        if (diaryAvailable && assistantAvailable.value) IconButton({ selectedId.value = ""; editor.value = true }, Modifier.testTag("schedule-add")) { Icon(Icons.Outlined.Add, "New schedule") }
    }) {
        // `Instant.now()` is taken on each composition. Only the first entity with a "watch"
        // attribute feeds the light watch, and the backup time comes from one fixed sensor entity.
        with(
            SchedulesScreenContent(
                diaryAvailable, lightWatch(entities.values.firstOrNull { it.attributes.has("watch") }),
                backupNext(entities["sensor.backup_next_scheduled_automatic_backup"]), haAutomations(entities), serverZone?.id,
                selected, error, revision, reviewError, loading, reviewLoading, operatorLoading, rows, review, assistantAvailable,
                result, zone, conversationId, conversationTitle, confirmation, busy, selectedId, editor, onReview ?: {}, Instant.now(),
                aiSettings, onOpenGrow, reviewUrl, gateway, context, showAutomations,
            ),
        ) { Content() }
    }
    // Composed after the page, so the dialog draws above it. "run_now", "delete" and "enable" each
    // have their own text, and any other action, such as "disable", gets the pause wording.
    confirmation.value?.let { (row, action) ->
        val title = row.str("title", "Schedule")
        // Confirming clears `confirmation` first, so the dialog closes before the call starts.
        ConfirmAction(
            when (action) { "run_now" -> "Run “$title” now?"; "delete" -> "Delete “$title”?"; "enable" -> "Resume “$title”?"; else -> "Pause “$title”?" },
            when (action) { "run_now" -> "The assistant runs this task once now."; "delete" -> "The schedule is removed."; else -> "Only future runs change." },
            when (action) { "run_now" -> "Run now"; "delete" -> "Delete"; "enable" -> "Resume"; else -> "Pause" },
            busy.value,
            onDismiss = { confirmation.value = null },
            onConfirm = {
                confirmation.value = null
                RoutineItemAction(row, busy, scope, result, error, gateway, revision)(jsonOf("action" to action))
            },
        )
    }
}

/** The command and payload for a confirmed action on one schedule. */
internal fun scheduleCommand(action: String, id: String): Pair<String, JSONObject> = when (action) {
    "enable", "disable" -> "schedule/update" to jsonOf("id" to id, "enabled" to (action == "enable"))
    else -> "schedule/$action" to jsonOf("id" to id)
}

/**
 * The `when` of a schedule: "once" runs in [value] minutes, "interval" every [value] minutes,
 * "daily" at a 24-hour HH:MM and "date" at a local date-time (2026-10-04T19:00).
 */
internal fun scheduleWhen(kind: String, value: String): JSONObject = when (kind) {
    "interval" -> jsonOf("every_minutes" to (value.trim().toIntOrNull() ?: 0))
    "daily" -> jsonOf("daily_at" to value.trim())
    "date" -> jsonOf("run_at_local" to value.trim())
    else -> jsonOf("in_minutes" to (value.trim().toIntOrNull() ?: 0))
}

/** The kind and time text of a stored schedule, as the editor shows them. */
private fun scheduleWhenText(row: JSONObject?): Pair<String, String> = when (row?.str("kind")) {
    // With no row, a new schedule starts as daily at 09:00. Any stored kind other than "daily" or
    // "interval", "once" included, is edited as a date, using the first 16 characters of
    // "next_run_local" (date, "T", hours and minutes).
    null -> "daily" to "09:00"
    "daily" -> "daily" to row.str("daily_time")
    "interval" -> "interval" to row.optInt("interval_minutes").toString()
    else -> "date" to row.str("next_run_local").take(16)
}

/** Runs the confirmed action ([item] holds its name) on the schedule [row]. */
internal fun onRoutineItemAction(
    row: JSONObject, busyState: MutableState<*>, scope: CoroutineScope, resultState: MutableState<*>,
    errorState: MutableState<*>, gateway: Gateway, revision: MutableIntState, item: JSONObject,
) {
    // These casts are unchecked, so a holder of another value type fails only where its value is
    // later read.
    @Suppress("UNCHECKED_CAST") val busy = busyState as MutableState<Boolean>
    @Suppress("UNCHECKED_CAST") val result = resultState as MutableState<JSONObject?>
    @Suppress("UNCHECKED_CAST") val error = errorState as MutableState<String>
    val action = item.str("action")
    // "enable" and "disable" become "schedule/update" with `enabled` true or false; "run_now" and
    // "delete" become "schedule/run_now" and "schedule/delete" with only the id.
    val (command, payload) = scheduleCommand(action, row.str("id"))
    busy.value = true
    // Clearing the error before the call removes the message left by an earlier failure.
    error.value = ""
    scope.launch {
        runCatching { gateway.call(command, payload) }
            .onSuccess { if (action == "run_now") result.value = asObject(it); revision.intValue++ }
            .onFailure { error.value = plainError(it, "The schedule could not be changed.") }
        // Runs after either outcome, so the buttons are enabled again.
        busy.value = false
    }
}

/** Saves the editor's form: creates a schedule, or updates the one with the stored id. */
internal fun onRoutineFormAction(
    titleState: MutableState<*>, scope: CoroutineScope, instructionState: MutableState<*>, gateway: Gateway,
    kindState: MutableState<*>, timeState: MutableState<*>, selectedIdState: MutableState<*>, editorState: MutableState<*>,
    busyState: MutableState<*>, errorState: MutableState<*>,
) {
    // Read once, when Save is pressed; these plain casts throw if a holder does not hold a String.
    val title = titleState.value as String
    val instruction = instructionState.value as String
    // For example, kind "interval" with text " 30 " gives `every_minutes` 30; text that is not a
    // number gives 0 for "interval" and "once".
    val whenData = scheduleWhen(kindState.value as String, timeState.value as String)
    val id = selectedIdState.value as String
    @Suppress("UNCHECKED_CAST") val editor = editorState as MutableState<Boolean>
    @Suppress("UNCHECKED_CAST") val busy = busyState as MutableState<Boolean>
    @Suppress("UNCHECKED_CAST") val error = errorState as MutableState<String>
    val payload = jsonOf("title" to title.trim(), "instruction" to instruction.trim(), "when" to whenData)
    // The id is sent only when editing, and its presence also chooses "schedule/update" over
    // "schedule/create" below.
    if (id.isNotBlank()) payload.put("id", id)
    busy.value = true
    error.value = ""
    scope.launch {
        runCatching { gateway.call(if (id.isBlank()) "schedule/create" else "schedule/update", payload) }
            .onSuccess { editor.value = false }
            .onFailure { error.value = plainError(it, "The schedule was not saved.") }
        busy.value = false
    }
}

/**
 * Form fields are remembered once, from the schedule passed in when the editor first composes;
 * later changes to that row do not reach an open form.
 */
@Composable
private fun ScheduleEditor(gateway: Gateway, selected: JSONObject?, scope: CoroutineScope, selectedId: MutableState<String>, editor: MutableState<Boolean>) {
    val title = remember { mutableStateOf(selected?.str("title").orEmpty()) }
    val instruction = remember { mutableStateOf(selected?.str("instruction").orEmpty()) }
    val kind = remember { mutableStateOf(scheduleWhenText(selected).first) }
    val time = remember { mutableStateOf(scheduleWhenText(selected).second) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Back closes the editor without saving.
    FeaturePage(if (selected == null) "New schedule" else "Edit schedule", "", { editor.value = false }) {
        if (error.value.isNotBlank()) ErrorCard(error.value)
        OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth().testTag("schedule-title"), label = { Text("Title") }, singleLine = true)
        OutlinedTextField(instruction.value, { instruction.value = it }, Modifier.fillMaxWidth().testTag("schedule-instruction"), label = { Text("Instruction for the assistant") })
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            listOf("daily" to "Daily", "interval" to "Repeat", "once" to "In minutes", "date" to "On a date").forEach { (key, label) ->
                FilterChip(kind.value == key, { kind.value = key }, { ChipLabel(label) })
            }
        }
        // "interval" and "once" both take a minute count, so both fall to the "Minutes" hint.
        val hint = when (kind.value) { "daily" -> "Time (HH:MM)"; "date" -> "Date and time (2026-10-04T19:00)"; else -> "Minutes" }
        OutlinedTextField(time.value, { time.value = it }, Modifier.fillMaxWidth().testTag("schedule-time"), label = { Text(hint) }, singleLine = true)
        Button(
            RoutineFormAction(title, scope, instruction, gateway, kind, time, selectedId, editor, busy, error),
            Modifier.testTag("schedule-save"),
            enabled = !busy.value && title.value.isNotBlank() && instruction.value.isNotBlank(),
        ) { Text("Save") }
    }
}

/** The messages of a schedule's conversation, read only. */
@Composable
private fun ScheduleConversation(gateway: Gateway, id: String, title: String, onBack: () -> Unit) {
    // Every holder is keyed on `id`, so opening another conversation starts from empty messages
    // and a fresh error.
    val messages = remember(id) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val revision = remember(id) { mutableIntStateOf(0) }
    val error = remember(id) { mutableStateOf("") }
    // Loads at most 50 messages and reloads when the id changes or `revision` is bumped.
    LaunchedEffect(id, revision.intValue) {
        runCatching { asRows(gateway.call("chat/messages", jsonOf("conversation_id" to id, "limit" to 50)), "messages") }
            .onSuccess { messages.value = it; error.value = "" }
            .onFailure { error.value = plainError(it, "Could not load the conversation.") }
    }
    // The collector is keyed on `id` alone, so it restarts only when a different conversation
    // opens.
    LaunchedEffect(id) { gateway.changes.collect(BackgroundConversationCollector(revision)) }
    FeaturePage(title.ifBlank { "Conversation" }, "", onBack) {
        if (error.value.isNotBlank()) ErrorCard(error.value)
        messages.value.forEach { with(BackgroundConversationItem(it)) { Content() } }
    }
}

/** A schedule time sent as local ISO text, shown in [zone]; blank shows "—". */
internal fun scheduleTime(local: String, zone: ZoneId, zoneLabel: String?): String {
    // Tries text with an offset first, converting it into `zone`; plain local text is then parsed
    // as is, with no conversion, and text matching neither comes back unchanged.
    if (local.isBlank()) return "—"
    val time = runCatching { OffsetDateTime.parse(local).atZoneSameInstant(zone).toLocalDateTime() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(local) }.getOrNull() ?: return local
    // The zone label, when given, is added after a space, and a null label adds nothing.
    return time.format(DateTimeFormatter.ofPattern("EEE d MMM HH:mm")) + zoneLabel?.let { " $it" }.orEmpty()
}

@Composable
internal fun ColumnScope.ResultCard(response: JSONObject, result: MutableState<JSONObject?>) {
    // Shows "Done." when the reply has no message.
    Text(response.str("message", "Done."), style = MaterialTheme.typography.titleMedium)
    // Clearing `result` is how the card goes away.
    TextButton({ result.value = null }) { Text("Dismiss") }
}

@Composable
internal fun ColumnScope.ReviewCard(review: ReviewSchedule, onOpenReview: () -> Unit, now: Instant, aiSettings: MutableState<JSONObject?>) {
    // A running review takes precedence over the enabled and paused texts.
    Text(if (review.running) "Reviewing…" else if (review.enabled) "Plant review ${intervalText(review.intervalMinutes)}" else "Automatic reviews paused", style = MaterialTheme.typography.titleMedium)
    review.lastRun?.let { Text("Last · ${prettyTime(it.epochSecond)}", color = muted) }
    // The next run shows only while it is later than the `now` passed in, so a time that has
    // passed is hidden.
    review.nextRun?.takeIf { it.isAfter(now) }?.let { Text("Next · ${prettyTime(it.epochSecond)}", color = muted) }
    if (review.lastError.isNotBlank()) Text(review.lastError, color = MaterialTheme.colorScheme.error)
    if (reviewWatchNotificationsEnabled(review, aiSettings.value)) StatusPill("Notifies")
    TextButton(onOpenReview) { Text("Open plant review") }
}

@Composable
internal fun ColumnScope.MissingInputsCard(watch: LightWatch) {
    Text("Missing inputs", style = MaterialTheme.typography.titleMedium)
    watch.missingInputs.forEach { Text(it.words(), color = muted) }
}

@Composable
internal fun ColumnScope.LightCard(light: WatchedLight) {
    Text(light.name, style = MaterialTheme.typography.titleMedium)
    if (light.window.isNotBlank()) Text(light.window, color = muted)
    Text(lightWatchStatus(light))
}

@Composable
internal fun ColumnScope.OperatorUpdatesCard(reviewUrl: MutableState<String>, gateway: Gateway, context: Context) {
    Text("Device jobs and configuration proposals are reviewed on the operator page.", color = muted)
    // The error is remembered inside this card, so it persists across recompositions and is not
    // shared with the screen's other errors.
    val error = remember { mutableStateOf("") }
    // The button appears only after the git config load has filled `reviewUrl`; `openReview`
    // reports failures through the lambda, which shows them below.
    if (reviewUrl.value.isNotBlank()) TextButton({ openReview(gateway, context, { error.value = it }, reviewUrl.value) }) { Text("Open operator page") }
    if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
}

@Composable
internal fun ColumnScope.BackupCard(next: Instant) {
    Text("Next automatic backup", style = MaterialTheme.typography.titleMedium)
    Text(prettyTime(next.epochSecond), color = muted)
}

@Composable
internal fun ColumnScope.AutomationCard(automation: HaAutomation) {
    Text(automation.name, style = MaterialTheme.typography.titleMedium)
    StatusPill(automation.state.words())
    automation.lastTriggered?.let { Text("Last triggered · ${prettyTime(it.epochSecond)}", color = muted) }
}

@Composable
internal fun ColumnScope.EditorCard(editor: MutableState<Boolean>, selectedId: MutableState<String>) {
    // Clearing both `editor` and `selectedId` returns to the list and makes the next add start a
    // new schedule.
    Text("This schedule no longer exists.", color = muted)
    TextButton({ editor.value = false; selectedId.value = "" }) { Text("Close") }
}
