/*
 * Shows the plant review fetched with "review/status" and re-fetches it each time the `revision`
 * counter goes up. The counter goes up when a settings change arrives on `gateway.changes`, after
 * each action, on error retry and from the revision button. The status card only writes an action
 * name into `action`, and an effect keyed on it sends "review/<name>", clears it and bumps
 * `revision`. While `editor` is true the same composable shows a settings form instead, which
 * posts "review/set" and puts the server's reply straight into `review`.
 */
package com.calrenia.app.ui.features

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.calrenia.app.data.Gateway
import com.calrenia.app.ui.ErrorCard
import com.calrenia.app.ui.LoadingCard
import com.calrenia.app.ui.SurfaceCard
import com.calrenia.app.ui.jsonOf
import com.calrenia.app.ui.str
import com.calrenia.app.ui.theme.RgSwitch
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Plant review: status, run now, cancel, last observations and the review settings. */
@Composable
internal fun ReviewScreen(gateway: Gateway, onBack: () -> Unit) {
    // Starts as an empty object, so `str`/`opt` reads on it return their defaults until the first
    // status arrives.
    val review = remember { mutableStateOf(JSONObject()) }
    val editor = remember { mutableStateOf(false) }
    val action = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Key of the status effect below; any increment restarts it and fetches the status again.
    val revision = remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    var notice by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Runs once on entry and again for each new `revision` value; a failure keeps the previous
    // `review` and only sets `error`.
    LaunchedEffect(revision.intValue) {
        runCatching { asObject(gateway.call("review/status")) }
            .onSuccess { review.value = it; error = "" }.onFailure { error = plainError(it, "Could not load the plant review.") }
        // Never set back to true, so the loading card shows only until the first fetch finishes,
        // not on later reloads.
        loading = false
    }
    LaunchedEffect(gateway) {
        // Matches on the text of the whole "kinds" array, so any kind whose name contains
        // "settings" triggers a reload.
        gateway.changes.collect { if (arr(it, "kinds").toString().contains("settings")) revision.intValue++ }
    }
    // The status card only records the requested action; it runs here.
    LaunchedEffect(action.value) {
        // Resetting `action` to blank restarts this effect, and this early return makes that
        // restart do nothing.
        val requested = action.value.ifBlank { return@LaunchedEffect }
        busy.value = true
        runCatching { asObject(gateway.call("review/$requested")) }
            .onSuccess { notice = it.str("message"); error = "" }.onFailure { error = plainError(it, "The review could not be changed.") }
        // `LaunchedEffect` restarts only when its key changes, so clearing the name lets the same
        // action be requested again.
        action.value = ""
        busy.value = false
        revision.intValue++
    }
    if (editor.value) {
        // These are remembered when the editor branch first composes, so the form starts from the
        // status loaded at that moment; a missing interval starts at 60.
        var enabled by remember { mutableStateOf(review.value.optBoolean("enabled")) }
        var interval by remember { mutableStateOf(review.value.optInt("interval_minutes", 60).toString()) }
        var prompt by remember { mutableStateOf(review.value.str("prompt")) }
        FeaturePage("Review settings", "", { editor.value = false }) {
            if (error.isNotBlank()) ErrorCard(error)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Automatic reviews", Modifier.weight(1f))
                RgSwitch(enabled, { enabled = it }, contentDescription = "Automatic reviews")
            }
            // Only digits are kept, so the value sent below can only be empty or too large to
            // parse, and both cases are sent as 0.
            OutlinedTextField(interval, { interval = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), label = { Text("Interval (minutes)") }, singleLine = true)
            OutlinedTextField(prompt, { prompt = it }, Modifier.fillMaxWidth(), label = { Text("Review focus") })
            Button({
                busy.value = true
                scope.launch {
                    runCatching {
                        // The reply to "review/set" replaces `review` directly, so the editor
                        // closes on the saved values without waiting for a reload.
                        gateway.call("review/set", jsonOf("enabled" to enabled, "interval_minutes" to (interval.toIntOrNull() ?: 0), "prompt" to prompt))
                    }.onSuccess { review.value = asObject(it); error = ""; editor.value = false }
                        .onFailure { error = plainError(it, "The review settings were not saved.") }
                    busy.value = false
                }
            }, Modifier.testTag("review-save"), enabled = !busy.value) { Text("Save") }
            TextButton({ editor.value = false }) { Text("Cancel") }
        }
        // Returning here keeps the main page from composing while the settings form is open.
        return
    }
    FeaturePage("Plant review", "Automated plant assessments", onBack, { ReviewRevisionButton(revision).Content() }) {
        if (loading) LoadingCard()
        // The retry bumps `revision`, which re-runs the status fetch.
        if (error.isNotBlank()) ErrorCard(error) { revision.intValue++ }
        if (notice.isNotBlank()) Text(notice)
        SurfaceCard { with(ReviewStatusCard(editor, review, action, busy)) { Content() } }
        if (review.value.str("prompt").isNotBlank()) SurfaceCard { with(ReviewFocus(review)) { Content() } }
        // Requires "last_result" to be present and not JSON null; `has` alone is also true for an
        // explicit null.
        if (review.value.has("last_result") && !review.value.isNull("last_result")) SurfaceCard { with(ReviewObservations(review)) { Content() } }
    }
}
