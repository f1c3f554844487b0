/*
 * Renders the exhaust fan panel from an ExhaustView and sends user actions upward through two
 * callbacks; it never changes that state itself. The automation row and its switch both call
 * onToggle with the automation entity. Each stepper calls onStep with its own entity and a delta
 * of -1 or +1. Steppers are laid out two per row, and the view's staged and availability flags are
 * passed straight into the row, switch and steppers.
 */
package com.calrenia.app.ui.grow.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.calrenia.app.ui.grow.ExhaustView
import com.calrenia.app.ui.grow.StepperView
import com.calrenia.app.ui.theme.RgBlock
import com.calrenia.app.ui.theme.RgBlockRow
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgHairline
import com.calrenia.app.ui.theme.RgLabel
import com.calrenia.app.ui.theme.RgStatChip
import com.calrenia.app.ui.theme.RgSwitch
import com.calrenia.app.ui.theme.StagedPip

/**
 * The exhaust fan block: a top-level automation switch, then a hairline,
 * then a stepper grid (two columns), panel padding 12/14, and a run-time
 * stat row at the bottom.
 */
@Composable
fun ExhaustControlBlock(
    exhaust: ExhaustView,
    onToggle: (String) -> Unit,
    onStep: (String, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val automation = exhaust.automation

    RgBlock(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = growGutter, vertical = 0.dp)
            .testTag("grow-exhaust"),
    ) {
        // Both the row's onClick and the switch report the same entity, so tapping the row and
        // flipping the switch lead to the same onToggle call. The switch handler is built through
        // hapticToggle using the same availability flag that disables the row.
        RgBlockRow(
            icon = Icons.Outlined.Memory,
            on = automation.on,
            title = automation.label,
            sub = automation.sub,
            modifier = Modifier.testTag("grow-fan-automation"),
            onClick = { onToggle(automation.entity) },
            staged = automation.staged,
            disabled = !automation.available,
            subMaxLines = 3,
            trailing = {
                RgSwitch(
                    checked = automation.on,
                    onCheckedChange = hapticToggle(automation.available) { onToggle(automation.entity) },
                    contentDescription = automation.label,
                )
            },
        )
        RgHairline()

        // Stepper grid: two columns, 12 gap.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // chunked(2) makes rows of at most two steppers. For example, five steppers give rows
            // of 2, 2 and 1. An empty list gives no rows, leaving only the padded Column.
            exhaust.steppers.chunked(2).forEach { rowSteppers ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Every cell in a row gets weight 1f, so two steppers split the width evenly,
                    // less the 12dp gap.
                    rowSteppers.forEach { s ->
                        ExhaustStepper(
                            step = s,
                            onStep = onStep,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // A trailing single cell keeps the column width even when
                    // the stepper count is odd.
                    if (rowSteppers.size == 1) Box(Modifier.weight(1f))
                }
            }
        }

        // Run-time stat row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, end = 14.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both chips take weight 1f and share the row width equally. Their values are text
            // already formatted in the view and are shown as given.
            RgStatChip(
                label = "Bloom T6 now",
                value = exhaust.bloomNowText,
                modifier = Modifier.weight(1f),
            )
            RgStatChip(
                label = "Veg T4 now",
                value = exhaust.vegNowText,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/** Compact labeled stepper — [RgLabel] caption + the stepper. */
@Composable
private fun ExhaustStepper(
    step: StepperView,
    onStep: (String, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The outer Box lets the staged pip be aligned over the caption and stepper column without
    // taking layout space of its own.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxWidth()) {
            RgLabel(
                text = step.label,
                modifier = Modifier.padding(bottom = 4.dp),
            )
            // Each button sends a fixed delta of one. How far the value actually moves is left to
            // the onStep handler, keyed by this stepper's entity. Whether each button is enabled
            // comes straight from canDecrement and canIncrement.
            GrowStepper(
                valueText = step.valueText,
                unitText = step.unit,
                onDecrement = { onStep(step.entity, -1) },
                onIncrement = { onStep(step.entity, +1) },
                modifier = Modifier.fillMaxWidth(),
                highlighted = step.staged,
                canDecrement = step.canDecrement,
                canIncrement = step.canIncrement,
                containerColor = RgColors.elev,
                buttonDescription = step.label,
            )
        }
        // Because the pip is placed after the Column in the same Box, it is drawn over the
        // top-right corner, next to the caption. This adds to the highlighted styling that staged
        // already gives the stepper.
        if (step.staged) {
            StagedPip(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 1.dp),
            )
        }
    }
}
