/*
 * Renders a pill-shaped chip for the assistant's reasoning effort, a bottom sheet of effort
 * options and a confirmation dialog, all driven by one AssistantEffortState. The outer overload
 * creates and disposes that state for a gateway, and the inner overload reads the gateway's
 * session plus the state's value, options and loading, saving and error flags. Tapping the chip
 * opens the sheet and refreshes the state. Picking an option calls state.choose, and the dialog
 * appears while state.pendingEffort is non-null. It ends through confirmChoice or cancelChoice.
 */
package com.calrenia.app.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.calrenia.app.data.Gateway
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgShapes
import com.calrenia.app.ui.theme.RgType

/**
 * Chip showing the assistant's reasoning effort. Tapping it opens a picker sheet; a chosen
 * effort is confirmed in a dialog before it is applied.
 */
@Composable
fun AssistantEffortControl(
    gateway: Gateway,
    modifier: Modifier = Modifier,
) {
    // The state is keyed on the gateway, so a different gateway builds a fresh state. The
    // DisposableEffect keyed on that state then closes the old one when the key changes or the
    // chip leaves composition.
    val state = remember(gateway) { AssistantEffortState(gateway) }
    DisposableEffect(state) {
        onDispose { state.close() }
    }
    // Callers that already hold a state can use the second overload directly, and they then own
    // its closing.
    AssistantEffortControl(gateway = gateway, state = state, modifier = modifier)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AssistantEffortControl(
    gateway: Gateway,
    state: AssistantEffortState,
    modifier: Modifier = Modifier,
) {
    // Collecting the session recomposes the chip whenever it changes, so the write check below
    // follows the current session.
    val session by gateway.session.collectAsState()
    // Keyed on the gateway as well, so switching gateways closes any open sheet.
    var showSheet by remember(gateway) { mutableStateOf(false) }
    // Both checks must pass. If either fails, the chip shows a lock, the sheet shows "Read only"
    // and every option is disabled.
    val trusted = AssistantEffortModel.canWrite(session) && state.canWrite
    // A blank effort word falls back to a status text. For example, a blank value while loading
    // shows "Loading…", and a blank value otherwise shows "Unavailable".
    val displayEffort = effortWord(state.value).ifBlank { if (state.loading) "Loading…" else "Unavailable" }
    // The suffix is empty when writable, so screen readers only hear the read-only note when it
    // applies.
    val accessibilityScope = if (trusted) "" else " · Read only"
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val effortTextStyle = LocalTextStyle.current.merge(RgType.uiButton)
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The sheet opens and a refresh starts even in read-only mode, so a user can still see the
    // options and a current value.
    Surface(
        onClick = {
            showSheet = true
            state.refresh()
        },
        modifier = modifier
            .heightIn(min = 40.dp)
            .widthIn(max = 180.dp)
            .testTag("assistant-effort")
            .semantics(mergeDescendants = false) {
                // For example, a read-only chip with no value reads "Reasoning effort, Unavailable
                // · Read only".
                contentDescription = "Reasoning effort, $displayEffort$accessibilityScope"
            },
        shape = RoundedCornerShape(50),
        color = RgColors.elev,
        contentColor = RgColors.ink2,
    ) {
        BoxWithConstraints(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            // Room taken by the trailing icon and the spacing before it.
            val contentPadding = with(density) { 16.dp.roundToPx() + 3.dp.roundToPx() }
            // This is the pixel width left for the label. For example, at density 2 with the 180dp
            // cap and 24dp of horizontal padding, 312px minus 38px leaves 274px. The floor of zero
            // keeps a very narrow chip from producing negative constraints.
            val labelWidth = (constraints.maxWidth - contentPadding).coerceAtLeast(0)
            val labelConstraints = Constraints(maxWidth = labelWidth, maxHeight = constraints.maxHeight)
            // The measuring lambda is rebuilt only when the measurer, style or label constraints
            // change. A new width therefore gives a new measure, while other recompositions reuse
            // it.
            val measureLabel: (String) -> Float = remember(textMeasurer, effortTextStyle, labelConstraints) {
                { label: String ->
                    val result = textMeasurer.measure(
                        text = AnnotatedString(label),
                        style = effortTextStyle,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                        constraints = labelConstraints,
                    )
                    // Overflowing text reports infinity, so any comparison against labelWidth
                    // counts it as not fitting instead of using a clipped width.
                    if (result.hasVisualOverflow) Float.POSITIVE_INFINITY else result.size.width.toFloat()
                }
            }
            // The label is picked from the display text, the available width and the measure
            // function. The Text below still ellipsizes as a last fallback.
            val labelText = assistantEffortChipLabel(
                displayEffort,
                labelWidth.toFloat(),
                measureLabel,
            )
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // weight(1f) gives the label all the width the trailing 16dp icon and the 3dp gap
                // leave free.
                Text(
                    text = labelText,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("assistant-effort-label"),
                    style = effortTextStyle,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    softWrap = false,
                )
                // The spinner takes precedence over the lock, so a busy read-only chip shows
                // progress rather than the lock.
                if (state.loading || state.saving) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = RgColors.crimson2,
                        strokeWidth = 2.dp,
                    )
                } else if (!trusted) {
                    Icon(Icons.Outlined.Lock, contentDescription = "Read only", modifier = Modifier.size(16.dp))
                } else {
                    Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = null, modifier = Modifier.size(16.dp))
                }
            }
        }
    }

    if (showSheet) {
        ModalBottomSheet(
            onDismissRequest = { showSheet = false },
            sheetState = sheetState,
            containerColor = RgColors.surface2,
            contentColor = RgColors.ink,
            modifier = Modifier.testTag("assistant-effort-sheet"),
        ) {
            // Scrolling keeps every option reachable on short screens, and navigationBarsPadding
            // keeps the last rows clear of the system bar.
            Column(
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Reasoning effort", style = RgType.uiTitle)
                if (!trusted) {
                    Text("Read only", color = RgColors.ink3, style = RgType.uiButton, modifier = Modifier.testTag("assistant-effort-read-only"))
                }
                if (state.loading) {
                    LinearProgressIndicator(Modifier.fillMaxWidth().testTag("assistant-effort-loading"), color = RgColors.crimson2)
                }
                if (state.saving) {
                    Row(Modifier.testTag("assistant-effort-saving"), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = RgColors.crimson2, strokeWidth = 2.dp)
                        // While saving, the checking flag switches the caption between checking
                        // and saving.
                        Text(if (state.checking) "Checking current effort…" else "Saving…", color = RgColors.ink2, style = MaterialTheme.typography.bodySmall)
                    }
                }
                Column(Modifier.fillMaxWidth().selectableGroup()) {
                    state.options.forEach { option ->
                        val enabled = trusted && !state.loading && !state.saving
                        // Selection is plain equality between the current value and the option, so
                        // an unknown or blank value selects nothing.
                        val selected = state.value == option
                        // The click lambda is remembered per state and option, which keeps a
                        // stable onClick for selectable across recompositions.
                        val onChoose = remember(state, option) { { state.choose(option) } }
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onChoose)
                                .testTag("assistant-effort-option-$option")
                                .padding(vertical = 3.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null because the row's selectable handles the tap, which
                            // gives one touch target and one click per choice.
                            RadioButton(selected = state.value == option, onClick = null, enabled = enabled, colors = RadioButtonDefaults.colors(selectedColor = RgColors.crimson2))
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(effortWord(option), color = if (enabled) RgColors.ink else RgColors.ink3, style = MaterialTheme.typography.bodyLarge)
                                // Only the option string "auto" gets the "Recommended" caption.
                                if (option == "auto") {
                                    Text("Recommended", color = RgColors.ink3, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                }
                // The error text and retry appear only for a non-blank error. Retry reuses refresh
                // and is disabled while a load or save is running.
                if (state.error.isNotBlank()) {
                    Text(state.error, modifier = Modifier.testTag("assistant-effort-error"), color = RgColors.danger, style = MaterialTheme.typography.bodySmall)

                    TextButton(onClick = { state.refresh() }, modifier = Modifier.testTag("assistant-effort-retry"), enabled = !state.loading && !state.saving) { Text("Try again") }
                }
            }
        }
    }

    // The property is copied to a local so that the null check smart-casts to a non-null value for
    // the dialog text.
    val pending = state.pendingEffort
    if (pending != null) {
        // The dialog depends only on pendingEffort, not on showSheet. Both the outside dismiss and
        // Cancel call cancelChoice, and Confirm stays disabled until canConfirm is true.
        AlertDialog(
            onDismissRequest = state::cancelChoice,
            title = { Text("Use ${effortWord(pending)} effort?", style = MaterialTheme.typography.titleLarge) },
            text = {
                Text(
                    "This changes default reasoning effort for future responses with your currently connected assistant. It does not replace deliberate assistant, organisation, or visit-specific overrides.",
                    color = RgColors.ink2,
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
            confirmButton = {
                TextButton(onClick = state::confirmChoice, modifier = Modifier.testTag("assistant-effort-confirm"), enabled = state.canConfirm) { Text("Confirm") }
            },
            dismissButton = {
                TextButton(onClick = state::cancelChoice, modifier = Modifier.testTag("assistant-effort-cancel")) { Text("Cancel") }
            },
            shape = RgShapes.lg,
            containerColor = RgColors.surface2,
            titleContentColor = RgColors.ink,
            textContentColor = RgColors.ink2,
            tonalElevation = 0.dp,
            modifier = Modifier.testTag("assistant-effort-confirmation"),
        )
    }

}
