/*
 * Shows a list of device jobs and configuration proposals fetched through a Gateway, and switches
 * to a detail view when one job is selected and loaded. From the detail view the user can approve,
 * pause, resume, cancel, confirm or undo a job, or supply a missing secret. All state lives in
 * remembered values: a retry counter drives the list load, a selection counter drives the detail
 * load, and gateway change events refresh both. While the screen is active, one loop reloads a
 * non-final job every eight seconds and another polls a watched proposal. Action results are
 * applied only if the same job is still selected, and server text passes through operatorText
 * before display.
 */
package com.calrenia.app.ui.features

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.calrenia.app.data.ApiException
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.safeServerLink
import com.calrenia.app.ui.ErrorCard
import com.calrenia.app.ui.LoadingCard
import com.calrenia.app.ui.EmptyState
import com.calrenia.app.ui.SectionTitle
import com.calrenia.app.ui.StatusPill
import com.calrenia.app.ui.SurfaceCard
import com.calrenia.app.ui.arr
import com.calrenia.app.ui.ink
import com.calrenia.app.ui.forest
import com.calrenia.app.ui.jsonOf
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.obj
import com.calrenia.app.ui.objects
import com.calrenia.app.ui.str
import com.calrenia.app.ui.surfaceRaised
import com.calrenia.app.ui.plainError
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Statuses treated as final: the detail poll loop stops on them, the catch-up load skips them, the
 * missing-secrets card is hidden, and they yield no action buttons. Only "done" and "cancelled"
 * can still offer Undo.
 */
private val terminalJobs =
    setOf("done", "failed", "cancelled", "undone", "undo_failed")

/**
 * Gives the button and dialog text for a job action key. Any other key goes to words(action), so
 * only the six listed keys get fixed wording.
 */
internal fun jobActionLabel(action: String): String =
    when (action) {
        "approve" -> "Approve"
        "confirm" -> "Confirm"
        "cancel" -> "Stop job"
        "pause" -> "Pause job"
        "resume" -> "Resume job"
        "undo" -> "Undo job"
        else -> words(action)
    }

/**
 * Masks credentials before text is shown. The first pattern keeps "Bearer " and replaces the token
 * characters after it. The second keeps a label such as access_token, refresh token, api-key,
 * password or secret, plus its ":" or "=", and replaces the value up to whitespace, a comma or a
 * semicolon. For example, "password=abc;x" becomes "password=[redacted];x". Both patterns ignore
 * case, and $1 re-inserts the kept prefix.
 */
internal fun operatorText(value: String): String =
    value
        .replace(Regex("(?i)(Bearer\\s+)[a-z0-9._~+/=-]+"), "$1[redacted]")
        .replace(
            Regex("(?i)((?:access[_ -]?token|refresh[_ -]?token|api[_ -]?key|password|secret)\\s*[:=]\\s*)[^\\s,;]+"),
            "$1[redacted]",
        )

/**
 * selectedId seeds the saveable selection, so a non-empty id starts the detail load at once, while
 * an empty id opens on the list.
 */
@Composable
fun OperatorScreen(
    gateway: Gateway,
    onBack: (() -> Unit)? = null,
    selectedId: String = "",
) {
    // Starts as an empty object, so flags read from it count as missing until config/get_host
    // answers.
    var host by remember { mutableStateOf(JSONObject()) }
    var jobs by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Several values are held both as a MutableState and as a delegated var. The state object can
    // then be handed to child composables and helpers that write back into it, while local code
    // reads the plain value.
    val candidatesState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var candidates by candidatesState
    val historyState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var history by historyState
    val reviewUrlState = remember { mutableStateOf("") }
    var reviewUrl by reviewUrlState
    // Saved across recreation, unlike detail. After recreation the selection effect runs again and
    // reloads the detail for the saved id.
    var selected by rememberSaveable { mutableStateOf(selectedId) }
    // Null shows the list view; any non-null value replaces the whole screen with the job detail.
    var detail by remember { mutableStateOf<JSONObject?>(null) }
    // Starts true, so the loading card shows on the first frame before the list effect runs.
    var loading by remember { mutableStateOf(true) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val disabledState = remember { mutableStateOf(false) }
    var disabled by disabledState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val proposalErrorState = remember { mutableStateOf("") }
    var proposalError by proposalErrorState
    var selectionError by remember { mutableStateOf("") }
    // Bumped to make the selection effect run again even when the selected id is unchanged.
    var selectionRetry by remember { mutableIntStateOf(0) }
    // Each increment runs the whole list load again, including the host config and proposals.
    var retry by remember { mutableIntStateOf(0) }
    // A pending job action key. While it is non-blank, the confirmation dialog is shown.
    val confirmState = remember { mutableStateOf("") }
    var confirm by confirmState
    // The secret descriptor whose entry dialog is open. Setting it to null closes that dialog.
    val secretStepState = remember { mutableStateOf<JSONObject?>(null) }
    var secretStep by secretStepState
    // The proposal action and candidate id waiting for the user to confirm.
    val proposalToConfirmState = remember { mutableStateOf<Pair<ProposalAction, String>?>(null) }
    var proposalToConfirm by proposalToConfirmState
    val proposalBusyState = remember { mutableStateOf(false) }
    var proposalBusy by proposalBusyState
    // The candidate id and its request time in milliseconds. Together they drive the proposal poll
    // loop.
    val proposalWatchState = remember { mutableStateOf<Pair<String, Long>?>(null) }
    var proposalWatch by proposalWatchState
    // Read for proposal support and the admin flag, and passed to candidate content.
    val session = gateway.session.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // A "host_access_disabled" code sets disabled. Once disabled is true, every later failure
    // shows the access-off text until a host config load clears the flag again.
    fun report(failure: Throwable) {
        if ((failure as? ApiException)?.code == "host_access_disabled") disabled = true
        error =
            if (disabled) {
                "Device access is switched off in Home Assistant. Enable it in the web settings to view jobs."
            } else {
                operatorText(plainError(failure, "Could not load the jobs."))
            }
    }

    // Results are only applied while the requested job is still the active one.
    suspend fun loadJob(id: String) {
        // Both branches check that the id is still selected, so a reply for a job the user has
        // left is dropped. On failure, selectionError copies the message that report just set.
        runCatching { asObject(gateway.call("host/job", jsonOf("job_id" to id))) }.onSuccess {
            if (selected == id) {
                detail = it
                error = ""
                selectionError = ""
            }
        }.onFailure {
            if (selected == id) {
                report(it)
                selectionError = error
            }
        }
    }

    // Clears errors and reruns the list load. The selection counter is bumped only when a job is
    // selected but has no detail yet, so a failed detail load is retried while a loaded one is not
    // fetched twice.
    fun refreshOperator() {
        error = ""
        selectionError = ""
        retry += 1
        if (selected.isNotBlank() && detail == null) selectionRetry += 1
    }

    // Runs on a new selection, an explicit retry or a change of disabled. busy stays true during
    // the load so actions and polling wait, and finally clears it even if the effect is cancelled.
    LaunchedEffect(selected, selectionRetry, disabled) {
        if (selected.isBlank() || disabled) return@LaunchedEffect
        busy = true
        try {
            loadJob(selected)
        } finally {
            busy = false
        }
    }

    // Runs once at start (retry 0) and again on every increment. The steps run in order: the host
    // config comes first because it can set disabled, and the job list is skipped while disabled.
    // A missing "enabled" counts as enabled.
    LaunchedEffect(retry) {
        loading = true
        runCatching { asObject(gateway.call("config/get_host")) }.onSuccess {
            host = it
            disabled = !it.optBoolean("enabled", true)
        }.onFailure {
            report(it)
        }
        if (!disabled) {
            runCatching {
                asRows(gateway.call("host/jobs", jsonOf("limit" to 50)), "jobs")
            }.onSuccess {
                jobs = it
                error = ""
            }.onFailure {
                report(it)
            }
        }
        // Proposals load whether or not device access is disabled, and their failures go to their
        // own error field.
        runCatching { asObject(gateway.call("git/candidates")) }.onSuccess {
            candidates = objects(it.arr("candidates"))
            history = objects(it.arr("history"))
            reviewUrl = it.str("review_url")
            proposalError = ""
        }.onFailure {
            proposalError = operatorText(
                plainError(it, "Could not load the configuration proposals."),
            )
        }
        // Falls back to the git config only when the candidates answer left the review URL blank.
        // A failure here is ignored, which keeps the link hidden.
        if (reviewUrl.isBlank()) runCatching { asObject(gateway.call("config/get_git")) }.onSuccess {
            reviewUrl = it.str("review_url")
        }
        loading = false
    }

    // Collects change events for as long as this gateway stays in the composition. Each event
    // reloads the job list and the selected job, unless access is disabled.
    LaunchedEffect(gateway) {
        gateway.changes.collect {
            if (disabled) return@collect
            runCatching {
                asRows(gateway.call("host/jobs", jsonOf("limit" to 50)), "jobs")
            }.onSuccess {
                jobs = it
                error = ""
            }.onFailure {
                report(it)
            }
            if (selected.isNotBlank()) loadJob(selected)
        }
    }

    // Taken from the loaded detail, not from the selection, so it is empty until a detail arrives.
    val jobId = detail?.obj("job")?.str("id").orEmpty()
    // A missing status is not in the set, so a job without status counts as non-final.
    val jobTerminal = detail?.obj("job")?.str("status") in terminalJobs
    val screenActive = rememberIsStarted()
    // Remembers that polling was cut off by the screen stopping, so the next active run knows to
    // catch up.
    var pollingPaused by remember { mutableStateOf(false) }

    // Keyed on the loaded job's id and whether it is terminal, not the selection. When the screen
    // stops, the loop ends and pollingPaused records it. On restart one immediate load catches up,
    // unless the job is terminal or an action is in flight.
    LaunchedEffect(jobId, jobTerminal, disabled, screenActive) {
        // A stopped screen only records the pause and exits, so no timer runs in the background.
        if (!screenActive) {
            pollingPaused = true
            return@LaunchedEffect
        }
        if (pollingPaused) {
            pollingPaused = false
            // The catch-up load is skipped while busy, because an action or selection load is
            // already fetching the job.
            if (jobId.isNotBlank() && !disabled && !busy &&
                detail?.obj("job")?.str("status") !in terminalJobs
            ) {
                loadJob(jobId)
            }
        }
        // The exit check runs at the top of each pass. jobTerminal is a key, so when a reload
        // turns a "running" job into "done", the effect restarts and breaks at once.
        while (true) {
            if (jobId.isBlank() || disabled || detail?.obj("job")?.str("status") in terminalJobs) {
                break
            }
            delay(8_000)
            // A busy or disabled pass skips the fetch but still waits another 8 seconds before
            // checking again.
            if (!busy && !disabled) loadJob(jobId)
        }
    }

    // screenActive is fixed within one run, and a change restarts the effect, so the while
    // condition only decides whether this run polls at all. The loop also ends when the candidate
    // leaves the list or proposalPollMillis returns null for the current elapsed time.
    LaunchedEffect(proposalWatch, screenActive) {
        val watch = proposalWatch ?: return@LaunchedEffect
        val (candidateId, requestedAt) = watch
        while (screenActive) {
            // candidates is read on every pass, so merges made by replaceCandidate feed the next
            // delay choice.
            val current = candidates.firstOrNull { it.str("id") == candidateId } ?: break
            val elapsed = System.currentTimeMillis() - requestedAt
            val delayMs = proposalPollMillis(current, elapsed) ?: break
            delay(delayMs)
            // While a proposal change is running, the fetch is skipped but the loop keeps its
            // timing.
            if (proposalBusy) continue
            runCatching {
                // A failed fetch is ignored and the loop tries again after the next delay.
                asObject(gateway.call("git/candidate", jsonOf("candidate_id" to candidateId))).obj("candidate")
            }.onSuccess { candidatesState.replaceCandidate(it) }
        }
    }

    // Copied to a local val so the null check below smart-casts for the rest of the function.
    val currentDetail = detail
    if (currentDetail == null) {
        FeaturePage(
            "Operator",
            "",
            onBack,
            {
                IconButton(
                    onClick = { refreshOperator() },
                ) { Icon(Icons.Outlined.Refresh, "Refresh") }
            },
        ) {
            if (loading) LoadingCard()
            // selectionError is shown first when both are set. While access is disabled the card
            // has no retry action.
            if (selectionError.isNotBlank() || error.isNotBlank()) {
                ErrorCard(
                    selectionError.ifBlank { error },
                    if (disabled) {
                        null
                    } else {
                        { refreshOperator() }
                    },
                )
            }
            SurfaceCard {
                Text("Agent credentials", fontWeight = FontWeight.SemiBold)
                Text(
                    "Saved secrets are encrypted on Home Assistant, are required by the server, and are never given to the AI. Agent jobs cannot reveal, export, change, delete, rotate, or reassign them, and each request is checked again immediately before use.",
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // A missing flag reads as false, so this warning also shows while the host config
                // is still loading.
                if (!host.optBoolean("secret_store_ready")) {
                    Text(
                        "Secure secret storage is not ready. Repair the server’s encryption key before using agent credentials.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The link appears only with access enabled and a known review URL. Failures to
                // open it go to the shared error text.
                if (!disabled && reviewUrl.isNotBlank()) {
                    TextButton(onClick = { openReview(gateway, context, { error = it }, reviewUrl) }) {
                        Text("Open operator page")
                    }
                }
            }
            SectionTitle("Device jobs")
            // The empty state waits until loading ends, so it does not flash before the first
            // answer.
            if (!loading && !disabled && jobs.isEmpty()) {
                EmptyState(
                    "No jobs waiting",
                    "Device plans prepared by the assistant appear here for your review.",
                    Icons.Outlined.TaskAlt,
                )
            }
            if (!disabled) {
                jobs.forEach { item ->
                    SurfaceCard(
                        onClick = {
                            if (!busy) {
                                error = ""
                                selectionError = ""
                                selected = item.str("id")
                                selectionRetry += 1
                            }
                        },
                    ) {
                        Text(item.str("title"), fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            SectionTitle("Configuration proposals")
            // Retry here bumps retry, which reloads host, jobs and proposals together.
            if (proposalError.isNotBlank()) ErrorCard(proposalError, { retry += 1 })
            if (!loading && candidates.isEmpty() && proposalError.isBlank()) {
                Text("No configuration proposals to review.", color = muted)
            }
            candidates.forEach { item ->
                SurfaceCard {
                    // Receives state objects so the child can set the pending confirmation, the
                    // busy flag, the review URL and the shared error.
                    OperatorCandidateContent(item, gateway, context, session, proposalToConfirmState, proposalBusyState, reviewUrlState, errorState)
                    if (item.str("criticality") == "critical") {
                        Text(
                            "Critical area detected. CalreNia uses an independent resource-plus-error guard.",
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    // Shows only the first 12 characters of the stored hash.
                    if (item.str("payload_sha256").isNotBlank()) {
                        Text(
                            "Exact reviewed YAML: sha256 ${item.str("payload_sha256").take(12)}…",
                            style = MaterialTheme.typography.labelSmall,
                            color = muted,
                        )
                    }
                    // Warns only when both hashes are present and differ. A blank current hash
                    // shows nothing.
                    if (item.str("current_payload_sha256").isNotBlank() &&
                        item.str("current_payload_sha256") != item.str("payload_sha256")
                    ) {
                        Text(
                            "A different file version is already live. CalreNia will not apply this title as a substitute.",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Only the revert flag of the computed actions is used in this block.
                    val actions = proposalActions(item, proposalSupported(session.value), session.value.isAdmin)
                    if (item.str("status") == "reverted") {
                        Text(
                            "Reverted" +
                                item.str("completed_at").takeIf { it.isNotBlank() }
                                    ?.let { " at $it" }.orEmpty() +
                                    ". Ordinary edits are no longer blocked.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (actions.revert) {
                        Text(
                            "Ordinary ConfigPilot edits are blocked while this proposal is active. Arcane or direct management is not blocked by this app.",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // The dialog is drawn only while the candidate is still listed. If it has vanished,
            // the pending pair stays but no dialog appears.
            proposalToConfirm?.let { (action, candidateId) ->
                val current =
                    candidates.firstOrNull { it.str("id") == candidateId }
                if (current != null) {
                    val copy =
                        proposalConfirmation(action, current)
                    // Confirming clears the pending pair and sets proposalBusy before launching,
                    // so the watch loop skips its fetches during the change.
                    ConfirmAction(
                        operatorText(copy.first),
                        operatorText(copy.second),
                        if (action == ProposalAction.Apply) "Start trial" else "Revert",
                        onDismiss = { proposalToConfirm = null },
                        onConfirm = {
                            proposalToConfirm = null
                            proposalBusy = true
                            proposalError = ""
                            scope.launch {
                                // The helper gets the state objects it needs to update candidates,
                                // start the watch, report errors and clear the busy flag.
                                runProposalChange(action, gateway, candidateId, candidatesState, proposalWatchState, proposalErrorState, proposalBusyState)
                            }
                        },
                    )
                }
            }
            if (history.isNotEmpty()) {
                SurfaceCard { OperatorHistoryContent(historyState) }
            }
            // Shows progress for a selection load that is still running while the list is visible.
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // Ends composition here, so none of the detail UI or its dialogs are built in list mode.
        return
    }

    val item = currentDetail.obj("job")
    val status = item.str("status")
    val steps = objects(item.arr("steps"))
    val waiting = item.obj("waiting")
    val secrets = objects(item.arr("needs_secrets"))
    // Secrets not flagged as set. Approve stays disabled while any remain.
    val unsetSecrets = secrets.filter { !it.optBoolean("set") }
    // Read from the detail's top level, not from the job object.
    val independent = currentDetail.optBoolean("independent")
    FeaturePage(
        operatorText(item.str("title", "Device job")),
        "",
        {
            // Back is ignored while busy. Otherwise it clears the selection, detail and errors to
            // return to the list, and closes any open secret dialog.
            if (!busy) {
                selected = ""
                detail = null
                error = ""
                selectionError = ""
                secretStep = null
            }
        },
        {
            // Calls loadJob without setting busy, so the poll loop may also fetch during this
            // refresh.
            IconButton(onClick = { scope.launch { loadJob(item.str("id")) } }, enabled = !busy && !disabled) {
                Icon(Icons.Outlined.Refresh, "Refresh")
            }
        },
    ) {
        if (selectionError.isNotBlank() || error.isNotBlank()) {
            ErrorCard(selectionError.ifBlank { error })
        }
        StatusPill(words(status))
        if (item.str("summary").isNotBlank()) {
            Text(operatorText(item.str("summary")), style = MaterialTheme.typography.bodyLarge)
        }
        if (steps.isNotEmpty()) {
            // For example, five steps with two marked "done" show "2 of 5 steps complete" and a
            // progress of 0.4. The isNotEmpty guard keeps the division from running with zero
            // steps.
            Text(
                "${steps.count { it.str("status") == "done" }} of ${steps.size} steps complete",
                color = muted,
            )
            LinearProgressIndicator(
                progress = { steps.count { it.str("status") == "done" }.toFloat() / steps.size },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Shown only when the waiting object has a prompt. The child can set confirm, busy and
        // disabled through the passed states.
        if (waiting.str("prompt").isNotBlank()) {
            SurfaceCard { WaitingCardContent(waiting, confirmState, busyState, disabledState) }
        }
        // Hidden for final jobs, even if secrets are listed.
        if (status !in terminalJobs && secrets.isNotEmpty()) {
            SurfaceCard { NeedsSecretsContent(secrets, secretStepState, busyState, disabledState) }
        }
        steps.forEach { step ->
            val stepStatus = step.str("status")
            SurfaceCard {
                // Both failure statuses use the error colour; all other statuses use the normal
                // text colour.
                Text(
                    operatorText(step.str("title")),
                    fontWeight = FontWeight.SemiBold,
                    color =
                        when (stepStatus) {
                            "failed", "undo_failed" -> MaterialTheme.colorScheme.error
                            else -> MaterialTheme.colorScheme.onSurface
                        },
                )
                // For example, a "done" step with a blank reversibility shows only words("done");
                // with both present, the two are joined by " · ".
                Text(
                    listOfNotNull(
                        words(stepStatus),
                        step.str("reversibility").takeIf { it.isNotBlank() }?.let { words(it) },
                    ).joinToString(" · "),
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The warning appears only before approval, and only for jobs the detail marks as
        // independent.
        if (independent &&
            status in listOf("proposed", "waiting_approval")
        ) {
            Text(
                "Approving also allows sending this job’s secrets to the devices it discovers.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (item.optBoolean("trust_destinations")) {
            Text(
                "Your approval covered sending secrets to discovered devices.",
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Picks the buttons by status. Final and unknown statuses give none. A button only sets
        // confirm, so nothing is sent until the dialog is accepted.
        when (status) {
            "waiting_approval" -> listOf("approve", "cancel")
            "proposed" -> listOf("approve", "cancel")
            "waiting_confirmation" -> listOf("pause", "cancel")
            "waiting_user" -> listOf("pause", "cancel")
            "running" -> listOf("pause", "cancel")
            "paused" -> listOf("resume", "cancel")
            else -> emptyList()
        }.forEach { action ->
            OutlinedButton(
                onClick = { confirm = action },
                enabled = !busy && !disabled && (action != "approve" || unsetSecrets.isEmpty()),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(jobActionLabel(action))
            }
        }
        if (unsetSecrets.isNotEmpty() && status in listOf("proposed", "waiting_approval")) {
            Text(
                "Enter the missing details before approving this job.",
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Undo needs both a qualifying job status and at least one step that reached one of the
        // listed statuses. A cancelled job whose steps are all in other statuses offers no Undo.
        if (status in setOf("done", "failed", "cancelled", "paused") &&
            steps.any { it.str("status") in setOf("done", "failed", "running", "waiting_user") }
        ) {
            TextButton(
                onClick = { confirm = "undo" },
                enabled = !busy && !disabled,
            ) {
                Text("Undo")
            }
        }
        // Each entry of the undo error array is shown as its own masked line.
        val undoErrors = item.obj("undo").arr("errors")
        for (index in 0 until undoErrors.length()) {
            val value = undoErrors.optString(index)
            Text(operatorText(value), color = MaterialTheme.colorScheme.error)
        }
        // This local list is the job's events and shadows the list-level history state inside this
        // block.
        val history = objects(currentDetail.arr("events"))
        if (history.isNotEmpty()) {
            SurfaceCard { OperatorActivityContent(history) }
        }
        if (item.str("review_url").isNotBlank()) {
            TextButton(onClick = { openReview(gateway, context, { error = it }, item.str("review_url")) }) {
                Text("Open review")
            }
        }
    }

    // One dialog serves every job action. Its message is picked from the pending key.
    if (confirm.isNotBlank()) {
        val message =
            when (confirm) {
                "pause" ->
                    "Pause the job before its next step. A step already running may finish."
                "resume" ->
                    "Continue the remaining device changes from the paused step."
                "approve" ->
                    "Start this job and allow its planned device changes." +
                        if (independent) {
                            " This also allows sending the job’s secrets to the devices it discovers."
                        } else {
                            ""
                        }
                "undo" ->
                    "Reverse completed steps. Devices, cameras, and configuration created by this job may be removed. This cannot be redone here."
                "cancel" ->
                    "Stop remaining steps. Changes already made are not automatically undone."
                else -> {
                    // The fallback covers any other key, such as one set from the waiting card. A
                    // "destination" reason switches to wording about sending a secret to a device.
                    val step = waiting.optInt("step")
                    val prompt = operatorText(waiting.str("prompt"))
                    if (waiting.str("reason") == "destination") {
                        "Send the secret to the device described in step $step: $prompt"
                    } else {
                        "Confirm you completed step $step: $prompt. The job will continue."
                    }
                }
            }
        ConfirmAction(
            "${jobActionLabel(confirm)} “${operatorText(item.str("title", "this job"))}”?",
            message,
            jobActionLabel(confirm),
            onDismiss = { confirm = "" },
            onConfirm = {
                val action = confirm
                confirm = ""
                busy = true
                scope.launch {
                    // The key is copied and confirm is cleared before launching, so the dialog
                    // closes at once. The step number is added only for "confirm". The reply
                    // replaces detail only if this job is still selected.
                    runCatching {
                        asObject(
                            gateway.call(
                                "host/job_action",
                                JSONObject().put("job_id", item.str("id")).put("action", action)
                                    .apply { if (action == "confirm") put("step", waiting.optInt("step")) },
                            ),
                        )
                    }.onSuccess {
                        if (selected == item.str("id")) {
                            detail = it
                            error = ""
                            selectionError = ""
                        }
                    }.onFailure {
                        // Uses the same disabled handling as report, but with its own message, and
                        // leaves selectionError unchanged.
                        if ((it as? ApiException)?.code == "host_access_disabled") disabled = true
                        error =
                            if (disabled) {
                                "Device access is switched off in Home Assistant. Restore access to continue."
                            } else {
                                operatorText(plainError(it, "The job action could not be completed."))
                            }
                    }
                    // Reached after either outcome of runCatching, which re-enables the buttons.
                    busy = false
                }
            },
        )
    }
    // The dialog is drawn while a secret is pending. Saving closes it first and marks the screen
    // busy for the call.
    secretStep?.let { secret ->
        SecretEntry(
            item.str("title", "this job"),
            secret,
            busy,
            onDismiss = { secretStep = null },
            onSave = { value ->
                secretStep = null
                busy = true
                scope.launch {
                    // Sends the job id, the secret's name and the typed value in one
                    // host/secret_set request.
                    runCatching {
                        asObject(
                            gateway.call(
                                "host/secret_set",
                                JSONObject()
                                    .put("job_id", item.str("id"))
                                    .put("name", secret.str("name"))
                                    .put("value", value),
                            ),
                        )
                    }.onSuccess {
                        // The answer is the saved secret, not the job, so the job is read again.
                        loadJob(item.str("id"))
                    }.onFailure {
                        if ((it as? ApiException)?.code == "host_access_disabled") disabled = true
                        error =
                            if (disabled) {
                                "Device access is switched off in Home Assistant. Restore access to continue."
                            } else {
                                operatorText(plainError(it, "The secret could not be saved safely."))
                            }
                    }
                    // Cleared after the reload or the failure report has finished.
                    busy = false
                }
            },
        )
    }
}

/**
 * Passes each entry through mergeProposal with the fetched candidate. Which entries actually
 * change is decided by mergeProposal.
 */
internal fun MutableState<List<JSONObject>>.replaceCandidate(candidate: JSONObject) {
    value = value.map { mergeProposal(it, candidate) }
}

@Composable
internal fun secretButtonLabel() = Text("Enter")

/**
 * Works in two stages: first entering the value, then reviewing it before sending. The value lives
 * only in this composable's state and is cleared on each dismiss, on confirm and on dispose.
 */
@Composable
private fun SecretEntry(
    jobTitle: String,
    secret: JSONObject,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    var value by remember { mutableStateOf("") }
    var reviewing by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Keeps the secret out of screenshots and the recent-apps preview while the dialog is shown.
    DisposableEffect(Unit) {
        // Null when the context is not an Activity, and then the window flags are left alone.
        val window = (context as? Activity)?.window
        // Records whether the secure flag was already set, so dispose clears only a flag this
        // dialog added. With a null window, the comparison is null != 0, which is true, so dispose
        // does nothing.
        val previouslySecure =
            window?.attributes?.flags?.and(WindowManager.LayoutParams.FLAG_SECURE) != 0
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose {
            // Clears the typed value when the dialog leaves composition, whatever path closed it.
            value = ""
            if (!previouslySecure) {
                window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }
    // The review stage replaces the entry dialog. Dismissing it clears the value and closes the
    // whole flow rather than going back to entry.
    if (reviewing) {
        // The confirm action hands the value to onSave only after clearing the local copy.
        ConfirmAction(
            "Save for “${operatorText(jobTitle)}”?",
            "Send ${operatorText(secret.str("label", secret.str("name")))} securely to Home Assistant for this device job. The value will be cleared from this phone.",
            "Send securely",
            busy,
            onDismiss = {
                reviewing = false
                value = ""
                onDismiss()
            },
            onConfirm = {
                val secretValue = value
                value = ""
                onSave(secretValue)
            },
        )
        return
    }
    // Save only switches to the review stage. It is enabled for 1 to 4,096 characters while not
    // busy, so an empty or longer value cannot be sent.
    AlertDialog(
        onDismissRequest = {
            value = ""
            onDismiss()
        },
        title = { Text(operatorText(secret.str("label", secret.str("name")))) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "For “${operatorText(jobTitle)}”. This value is used by the server and is never added to a conversation.",
                    color = muted,
                )
                // Masks the input and turns off autocorrect through a password keyboard type.
                OutlinedTextField(
                    value,
                    { value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Value") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { reviewing = true },
                enabled = value.isNotEmpty() && value.length <= 4_096 && !busy,
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = { value = ""; onDismiss() }) { Text("Cancel") } },
        containerColor = surfaceRaised,
        titleContentColor = ink,
        textContentColor = muted,
        iconContentColor = forest,
        tonalElevation = 0.dp,
    )
}

/**
 * Builds the link from the session's server URL and the given value. If safeServerLink returns
 * null or openLink returns false, a fixed message goes to the report callback.
 */
internal fun openReview(
    gateway: Gateway,
    context: Context,
    report: (String) -> Unit,
    value: String,
) {
    val link = safeServerLink(gateway.session.value.serverUrl, value)
    if (link == null || !openLink(context, link)) {
        report("The operator page could not be opened. Check the review address in Home Assistant.")
    }
}
