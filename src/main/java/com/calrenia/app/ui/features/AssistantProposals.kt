/*
 * Shows an assistant's code-change proposal as a card whose admins can start a trial of it or
 * revert it, and keeps the card in step with the server. The card keeps its own copy of the
 * candidate, keyed by candidate id. It fetches a fresh copy once the session becomes readable. A
 * successful apply or revert stamps a start time, which starts a polling loop that runs while the
 * screen is started. Every server reply is merged into the card's copy through mergeProposal. The
 * helper functions above the card pull the candidate out of a reply, decide whether the session
 * may read it and count its files.
 */
package com.calrenia.app.ui.features

import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag

import com.calrenia.app.data.ApiException
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.Phase
import com.calrenia.app.data.Session
import com.calrenia.app.data.safeServerLink
import com.calrenia.app.ui.SmallLabel
import com.calrenia.app.ui.StatusPill
import com.calrenia.app.ui.SurfaceCard
import com.calrenia.app.ui.jsonOf
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.plainError
import com.calrenia.app.ui.str

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Approve-and-test controls for assistant proposals.
 *
 * This panel calls only git/candidate, git/candidate_apply, and git/candidate_revert.
 */

/**
 * Returns a copy of the result's candidate when it has an id, carrying over the
 * result's review_url if the candidate has none of its own.
 */
fun proposalCardCandidate(result: JSONObject): JSONObject? {
    // A missing candidate, or one whose id is blank, yields null.
    val candidate = result.optJSONObject("candidate")
        ?.takeIf { it.str("id").isNotBlank() }
        ?: return null
    val reviewUrl = result.str("review_url")
    // Parsing the serialized text builds a new object, so the put below leaves the result's own
    // candidate unchanged.
    val copy = JSONObject(candidate.toString())
    // The candidate's own review_url wins; the result's review_url fills in only a blank one.
    if (copy.str("review_url").isBlank() && reviewUrl.isNotBlank()) {
        copy.put("review_url", reviewUrl)
    }
    return copy
}

fun proposalNeedsRefresh(readable: Boolean, candidate: JSONObject): Boolean =
    readable && candidate.str("id").isNotBlank()

/**
 * Because && binds tighter than ||, a demo session skips the connection check, while any other
 * session must be CONNECTED and not reopening; admin rights and support are required in both
 * cases.
 */
fun proposalReadable(session: Session): Boolean =
    session.isAdmin && proposalSupported(session) &&
        (session.isDemo || session.phase == Phase.CONNECTED && !session.reopening)

/** The number of files in the candidate, or null when it is missing or not positive. */
fun proposalFileCount(candidate: JSONObject): Int? {
    // The files field may be a count or an array; for example 3 gives 3, a two-element array gives
    // 2, and a string gives null.
    val count = when (val files = candidate.opt("files")) {
        is Number -> files.toInt()
        is JSONArray -> files.length()
        else -> null
    }
    // A count of zero or below gives null, so the card shows no file label.
    return count?.takeIf { it > 0 }
}

@Composable
fun ProposalCard(
    gateway: Gateway,
    candidate: JSONObject,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val session by gateway.session.collectAsState()
    // Keying by candidate id gives every proposal independent confirmation
    // and polling state while equal ids do not reset the card on reconnects.
    val key = candidate.str("id")
    // Because this state is keyed by id, a new candidate object with the same id keeps the merged
    // copy instead of resetting it.
    val shown = remember(key) { mutableStateOf(candidate) }
    val confirming = remember(key) { mutableStateOf<ProposalAction?>(null) }
    val busy = remember(key) { mutableStateOf(false) }
    val error = remember(key) { mutableStateOf("") }
    // Zero means no action has succeeded yet, so no polling runs.
    val pollStartedAt = remember(key) { mutableLongStateOf(0L) }

    val authoritative = proposalReadable(session)
    val plan = proposalActions(
        candidate = shown.value,
        supported = proposalSupported(session),
        admin = session.isAdmin
    )
    val lifecycleActive = rememberIsStarted()

    // This effect re-runs when authoritative flips, for example to true after a reconnect, so the
    // card refreshes once.
    LaunchedEffect(key, authoritative) {
        if (proposalNeedsRefresh(authoritative, shown.value)) {
            runCatching {
                // A null reply becomes an empty object, so optJSONObject hands null to
                // mergeProposal. A failed call is ignored and the card keeps its current copy.
                gateway.call("git/candidate", jsonOf("candidate_id" to key))?.asObject() ?: JSONObject()
            }.onSuccess { result ->
                shown.value = mergeProposal(shown.value, result.optJSONObject("candidate"))
            }
        }
    }

    // Each new action timestamp restarts this loop, and it stops whenever the lifecycle is no
    // longer started.
    LaunchedEffect(key, pollStartedAt.longValue, lifecycleActive) {
        if (!lifecycleActive || pollStartedAt.longValue == 0L) return@LaunchedEffect
        while (true) {
            // The wait depends on the time since the last action, and a null result ends polling.
            val waitMillis = proposalPollMillis(
                candidate = shown.value,
                sinceActionMs = System.currentTimeMillis() - pollStartedAt.longValue
            ) ?: break
            delay(waitMillis)
            // A failed poll is ignored and the loop waits again.
            runCatching {
                gateway.call("git/candidate", jsonOf("candidate_id" to key))?.asObject() ?: JSONObject()
            }.onSuccess { result ->
                shown.value = mergeProposal(shown.value, result.optJSONObject("candidate"))
            }
        }
    }

    SurfaceCard(modifier.testTag("assistant-proposal")) {
        Text(
            operatorText(ProposalPresentation.title(shown.value)),
            style = MaterialTheme.typography.titleMedium
        )
        ProposalPresentation.status(shown.value)
            .takeIf { it.isNotBlank() }
            ?.let { StatusPill(it) }
        Text(
            operatorText(ProposalPresentation.detail(shown.value)),
            color = muted,
            style = MaterialTheme.typography.bodyMedium
        )
        // For example, 1 gives "1 file" and 4 gives "4 files".
        proposalFileCount(shown.value)?.let { SmallLabel(if (it == 1) "1 file" else "$it files") }

        // Pressing the button only opens the confirmation dialog; the request is sent from the
        // dialog.
        if (plan.apply) {
            Button(
                onClick = { confirming.value = ProposalAction.Apply },
                enabled = plan.applyEnabled && authoritative && !busy.value,
                modifier = Modifier.testTag("assistant-proposal-apply")
            ) { Text("Start trial") }
        }
        if (plan.revert) {
            OutlinedButton(
                onClick = { confirming.value = ProposalAction.Revert },
                enabled = authoritative && !busy.value,
                modifier = Modifier.testTag("assistant-proposal-revert")
            ) { Text("Revert") }
        }
        if (plan.busyReason.isNotBlank()) {
            Text(
                plan.busyReason,
                color = muted,
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (error.value.isNotBlank()) {
            Text(
                error.value,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The review button appears only when safeServerLink returns a link for the session's
        // server URL.
        shown.value.str("review_url").takeIf { it.isNotBlank() }
            ?.let { safeServerLink(session.serverUrl, it) }
            ?.let { link ->
                OutlinedButton(
                    onClick = { openLink(context, link) }
                ) { Text("Open full review") }
            }
    }

    // While an action is set, the confirmation dialog is shown; dismissing it clears the action
    // without sending anything.
    val action = confirming.value
    if (action != null) {
        val (title, message) = proposalConfirmation(action, shown.value)
        val label = if (action == ProposalAction.Apply) "Start trial" else "Revert"
        ConfirmAction(
            title = operatorText(title),
            body = operatorText(message),
            action = label,
            busy = busy.value,
            onDismiss = { confirming.value = null },
            onConfirm = {
                // Close the confirmation before launching the request.
                confirming.value = null
                busy.value = true
                error.value = ""
                scope.launch {
                    runCatching {
                        gateway.call(
                                if (action == ProposalAction.Apply) "git/candidate_apply" else "git/candidate_revert",
                                jsonOf("candidate_id" to key)
                            )?.asObject() ?: JSONObject()
                    }.onSuccess { result ->
                        shown.value = mergeProposal(shown.value, result.optJSONObject("candidate"))
                        // The timestamp is set only after a success, and the new value restarts
                        // the polling effect.
                        pollStartedAt.longValue = System.currentTimeMillis()
                    }.onFailure { failure ->
                        val code = (failure as? ApiException)?.code.orEmpty()
                        val raw = (failure as? ApiException)?.message
                            ?: failure.plainError("The proposal could not be changed.")
                        error.value = operatorText(proposalErrorText(code, raw))
                    }
                    // busy is cleared after success or failure, which re-enables both buttons.
                    busy.value = false
                }
            }
        )
    }
}
