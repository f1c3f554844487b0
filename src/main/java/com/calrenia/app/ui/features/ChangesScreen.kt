/*
 * Lists suggested diary change sets fetched from the gateway and lets the user compare before and
 * after and then apply, discard or revert each one. ChangesScreen reloads the list whenever its
 * refresh counter or filter changes, and bumps that counter when the gateway's change stream
 * reports a "changes" event. Each row renders as a ChangeSetCard, which keeps its own expansion
 * and pending-confirmation state and passes the confirmed action name back. The screen then calls
 * "changes/<action>", records any failure and reloads, while a shared busy flag disables every
 * card's buttons during the call.
 */
package com.calrenia.app.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calrenia.app.data.Gateway
import com.calrenia.app.ui.arr
import com.calrenia.app.ui.ErrorCard
import com.calrenia.app.ui.LoadingCard
import com.calrenia.app.ui.EmptyState
import com.calrenia.app.ui.SmallLabel
import com.calrenia.app.ui.StatusPill
import com.calrenia.app.ui.SurfaceCard
import com.calrenia.app.ui.jsonOf
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.objects
import com.calrenia.app.ui.plainError
import com.calrenia.app.ui.prettyTime
import com.calrenia.app.ui.str

import org.json.JSONObject

import kotlinx.coroutines.launch

/**
 * Builds the dialog body, with a fallback subject when the summary is blank; for example
 * ("discard", "") gives "This suggestion will be discarded. ...". Any action other than apply or
 * discard, including revert, gets the reversal wording.
 */
fun changeConfirmText(action: String, summary: String): String {
    val safeSummary = summary.ifBlank { if (action == "apply") "These changes" else if (action == "discard") "This suggestion" else "The applied changes" }
    return when (action) {
        "apply" -> "$safeSummary will be saved to your diary. Review the before and after comparison before continuing."
        "discard" -> "$safeSummary will be discarded. Your existing diary stays as it is."
        else -> "$safeSummary will be reversed. Home Assistant will check that they can still be reverted safely."
    }
}

@Composable
fun ChangeSetCard(row: JSONObject, busy: Boolean, onAction: (String) -> Unit) {
    val id = str(row, "id"); val status = str(row, "status", "staged")
    // Keyed on id, so a card reused for a different change set starts collapsed and with no
    // pending confirmation.
    var expanded by remember(id) { mutableStateOf(false) }
    // Holds the name of the action awaiting confirmation; an empty string means no dialog is
    // shown.
    var confirm by remember(id) { mutableStateOf("") }
    SurfaceCard {
        Row(verticalAlignment = Alignment.Top) { Text(str(row, "summary", "Diary changes"), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f)); Spacer(Modifier.width(8.dp)); StatusPill(words(status)) }
        // The count is the length of the "changes" array, and optLong yields 0 when created_ts is
        // missing.
        Text("${arr(row, "changes").length()} changes · ${prettyTime(row.optLong("created_ts"))}", color = muted, style = MaterialTheme.typography.bodySmall)
        if (str(row, "error").isNotBlank()) Text(str(row, "error"), color = MaterialTheme.colorScheme.error)
        TextButton(onClick = { expanded = !expanded }) { Text(if (expanded) "Hide comparison" else "Compare before & after"); Icon(if (expanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, null) }
        if (expanded) for (change in objects(arr(row, "changes"))) {
            HorizontalDivider()
            // Uses the change's label if present, otherwise its action in words followed by its
            // target.
            Text(str(change, "label", words(str(change, "action")) + " " + str(change, "target")), style = MaterialTheme.typography.titleSmall)
            SmallLabel("BEFORE"); DetailFields(change.opt("before"))
            Spacer(Modifier.height(6.dp))
            SmallLabel("AFTER"); DetailFields(change.opt("after"))
        }
        // These buttons only set confirm; nothing is sent until the dialog is accepted. Statuses
        // other than staged and applied get no buttons at all.
        if (status == "staged") Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { Button(onClick = { confirm = "apply" }, enabled = !busy) { Text("Apply") }; TextButton(onClick = { confirm = "discard" }, enabled = !busy) { Text("Discard") } }
        if (status == "applied") OutlinedButton(onClick = { confirm = "revert" }, enabled = !busy) { Icon(Icons.Outlined.Undo, null); Text("Revert") }
    }
    // The accept handler copies confirm into a local before clearing it; reading the state after
    // clearing would pass an empty action to onAction.
    if (confirm.isNotBlank()) ConfirmAction("${words(confirm)} these changes?", changeConfirmText(confirm, str(row, "summary")), words(confirm), false, { confirm = "" }) { val action = confirm; confirm = ""; onAction(action) }
}

/**
 * Requests at most 500 rows and adds a status condition only for "staged", so "all" returns every
 * status.
 */
fun changesQuery(filter: String): JSONObject = jsonOf("limit" to 500).apply {
    if (filter == "staged") put("status", "staged")
}

@Composable
fun ChangesScreen(gateway: Gateway, onBack: (() -> Unit)? = null) {
    // The filter survives configuration changes, but rows are not saved and are fetched again.
    var filter by rememberSaveable { mutableStateOf("staged") }
    var rows by remember { mutableStateOf(emptyList<JSONObject>()) }
    var error by remember { mutableStateOf("") }; var actionError by remember { mutableStateOf("") }; var loading by remember { mutableStateOf(true) }; var busy by remember { mutableStateOf(false) }; var refresh by remember { mutableIntStateOf(0) }; val scope = rememberCoroutineScope()
    // refresh only after the fetch succeeds; a failed reload must not wipe the list already on screen.
    LaunchedEffect(refresh, filter) {
        loading = true
        runCatching { asRows(gateway.call("changes/list", changesQuery(filter)), "changesets") }
            .onSuccess { rows = it; error = "" }
            .onFailure { error = plainError(it, "Could not load the changes.") }
        // Cleared after both success and failure, so the spinner never sticks.
        loading = false
    }
    // Matches "changes" as text inside the serialized kinds array, so any kind containing that
    // word also triggers a reload.
    LaunchedEffect(gateway) { gateway.changes.collect { event -> if (arr(event, "kinds").toString().contains("changes")) refresh++ } }
    FeaturePage("Suggested changes", "", onBack = onBack, actions = { IconButton(onClick = { refresh++ }) { Icon(Icons.Outlined.Refresh, "Refresh") } }) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { FilterChip(filter == "staged", { filter = "staged" }, { Text("To review") }); FilterChip(filter == "all", { filter = "all" }, { Text("History") }) }
        if (error.isNotBlank()) ErrorCard(error) { refresh++ }
        if (actionError.isNotBlank()) SurfaceCard { Text(actionError, color = MaterialTheme.colorScheme.error); TextButton(onClick = { actionError = "" }) { Text("Dismiss") } }
        if (loading) LoadingCard()
        // Filters again locally so that, right after switching to "To review", non-staged rows
        // from the previous "all" fetch stay hidden until the reload arrives.
        val shown = rows.filter { filter == "all" || str(it, "status") == "staged" }
        // Shown only when nothing is loading and there is no load error, so a failed fetch shows
        // the error card instead.
        if (!loading && shown.isEmpty() && error.isBlank()) EmptyState("No suggested changes", "Suggested diary updates appear here for review.", Icons.Outlined.FactCheck)
        // Keying by id keeps each card's remembered state attached to its own row. After the call,
        // refresh is bumped whether it succeeded or failed, and only then is busy cleared.
        for (row in shown) key(str(row, "id")) { ChangeSetCard(row, busy) { action -> busy = true; actionError = ""; scope.launch { runCatching { gateway.call("changes/$action", jsonOf("id" to str(row, "id"))) }.onFailure { actionError = plainError(it, "Could not update this change.") }; refresh++; busy = false } } }
    }
}
