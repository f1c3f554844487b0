/*
 * Renders one tent's climate block as a Compose card with a header, a grid of value steppers and
 * an active-mode footer. VpdBlock turns the block's steppers and its optional climate status into
 * one ordered list of VpdGridItem. VpdGrid groups that list into rows: two steppers share a row,
 * and a status always gets a row to itself. Each cell is drawn by VpdStepperCell or
 * ClimateStatusBox. User actions go back to the caller as entity strings: onToggle for the
 * automation switch, and onStep with a delta of -1 or +1 for the steppers.
 */
package com.calrenia.app.ui.grow.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.calrenia.app.ui.grow.ClimateStatusView
import com.calrenia.app.ui.grow.TentId
import com.calrenia.app.ui.grow.VpdBlockView
import com.calrenia.app.ui.theme.RgBlock
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgHairline
import com.calrenia.app.ui.theme.RgLabel
import com.calrenia.app.ui.theme.RgShapes
import com.calrenia.app.ui.theme.RgSwitch
import com.calrenia.app.ui.theme.RgType
import com.calrenia.app.ui.theme.StagedPip

/**
 * Climate block: header with icon, title and an optional automation switch, a two-column stepper
 * grid with the inline climate status box, and the active-mode readout.
 */
@Composable
fun VpdBlock(
    block: VpdBlockView,
    onToggle: (String) -> Unit,
    onStep: (String, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The tent alone decides the header icon's tint.
    val isBloom = block.tent == TentId.Bloom
    RgBlock(
        modifier = modifier.fillMaxWidth().padding(start = growGutter, end = growGutter, top = growGutter)
            .testTag("grow-vpd-${block.tent.key}"),
    ) {
        // Icon slot + title + switch.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The automation field chooses the glyph: Memory when automation is present, Speed
            // when it is not. Both tint branches give bloom for the Bloom tent and veg for any
            // other tent, so automation does not change the colour.
            Icon(
                if (block.automation != null) Icons.Outlined.Memory else Icons.Outlined.Speed,
                null,
                Modifier.size(18.dp),
                if (block.automation != null) {
                    if (isBloom) RgColors.bloom else RgColors.veg
                } else if (isBloom) {
                    RgColors.bloom
                } else {
                    RgColors.veg
                },
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(block.title, color = RgColors.ink, maxLines = 1, style = RgType.uiTileName)
                RgLabel(block.sub)
            }
            // The switch appears only when automation is non-null. A change passes
            // automation.entity to onToggle through the wrapper built by
            // hapticToggle(automation.available).
            block.automation?.let { automation ->
                Box(contentAlignment = Alignment.TopStart) {
                    RgSwitch(
                        checked = automation.on,
                        onCheckedChange = hapticToggle(automation.available) { onToggle(automation.entity) },
                        modifier = Modifier.testTag("grow-vpd-switch"),
                        accent = RgColors.bloom.copy(alpha = 0.45f),
                        trackAccent = RgColors.bloomDim,
                        contentDescription = block.title,
                    )
                    // The Box aligns its content top-start, so the pip is explicitly aligned
                    // top-end to sit on the switch's corner.
                    if (automation.staged) StagedPip(Modifier.align(Alignment.TopEnd).padding(end = 1.dp))
                }
            }
        }
        RgHairline()

        // Two-column stepper grid. When a climate status is present it takes a full-width row
        // after the stepper at statusAfterIndex, or at the end if that index is past the last stepper.
        VpdGrid(
            items = buildList<VpdGridItem> {
                // The status is inserted just before the stepper whose index equals
                // statusAfterIndex. For example, with 3 steppers and statusAfterIndex = 1 the
                // order is stepper0, status, stepper1, stepper2. Only stepper 0 gets the
                // "grow-vpd-day" tag prefix; every other stepper gets null.
                block.steppers.forEachIndexed { index, stepper ->
                    if (index == block.statusAfterIndex && block.climateStatus != null) {
                        add(VpdGridItem.Status(block.climateStatus))
                    }
                    add(VpdGridItem.Stepper(stepper, testTagPrefix = "grow-vpd-day".takeIf { index == 0 }))
                }
                // This covers indexes that the loop never reaches. With 2 steppers and
                // statusAfterIndex = 2 the status goes last. With no steppers the status is the
                // only item. A negative index adds no status at all.
                if (block.statusAfterIndex >= block.steppers.size && block.climateStatus != null) {
                    add(VpdGridItem.Status(block.climateStatus))
                }
            },
            stepperEnabled = !block.dimmed,
            onStep = onStep,
            modifier = Modifier.alpha(if (block.dimmed) 0.35f else 1f),
        )

        // Active-mode readout at the block foot: one line, ellipsized if the row is too narrow.
        RgHairline()
        // The footer is limited to one line and ellipsized, so a long activeText cannot make the
        // block taller.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(Icons.Outlined.Speed, null, Modifier.size(14.dp), tint = RgColors.ink3)
            Text(
                text = block.activeText,
                style = RgType.monoNote,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Two-column climate grid. Each row takes the height of its tallest cell and cells share the width
 * equally. A status item gets a row of its own; an odd trailing stepper is padded with an empty
 * surface cell. Cells are separated by 1dp hairline gutters.
 */
@Composable
private fun VpdGrid(
    items: List<VpdGridItem>,
    stepperEnabled: Boolean,
    onStep: (String, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Worked example: [s0, status, s1, s2] becomes the rows [s0], [status], [s1, s2]. A status
    // flushes any single pending stepper first, so that stepper ends up alone in its own row.
    val rows = buildList<List<VpdGridItem>> {
        var pendingSteppers = mutableListOf<VpdGridItem>()
        fun flushSteppers() {
            if (pendingSteppers.isNotEmpty()) {
                add(pendingSteppers)
                // A fresh list is assigned instead of clearing the old one, because the flushed
                // list is now held as a row.
                pendingSteppers = mutableListOf()
            }
        }
        for (item in items) {
            if (item is VpdGridItem.Status) {
                flushSteppers()
                add(listOf(item))
            } else {
                pendingSteppers.add(item)
                if (pendingSteppers.size == 2) flushSteppers()
            }
        }
        flushSteppers()
    }
    // The hairline-coloured background shows through the 1dp spacing between rows and cells, and
    // that is what draws the gutters.
    Column(
        modifier = modifier.fillMaxWidth().background(RgColors.hairline),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        // IntrinsicSize.Min gives the row the height of its tallest cell. The cells' fillMaxHeight
        // then stretches every cell to that height.
        rows.forEach { row ->
            Row(
                Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(1.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { item ->
                    when (item) {
                        is VpdGridItem.Status -> ClimateStatusBox(item.view, Modifier.weight(1f))
                        is VpdGridItem.Stepper -> VpdStepperCell(
                            item = item,
                            enabled = stepperEnabled,
                            onStep = onStep,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                        )
                    }
                }
                // A stepper alone in its row gets a surface-coloured filler of equal weight. This
                // keeps the stepper at half width and leaves the gutter only between the two
                // cells.
                if (row.size == 1 && row.first() is VpdGridItem.Stepper) Box(Modifier.weight(1f).fillMaxHeight().background(RgColors.surface))
            }
        }
    }
}

/**
 * One stepper cell: a label with an icon over a GrowStepper on the surface background. A pip in
 * the top-end corner is added when the value is staged.
 */
@Composable
private fun VpdStepperCell(
    item: VpdGridItem.Stepper,
    enabled: Boolean,
    onStep: (String, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val view = item.view
    // Content is top-start aligned.
    Box(modifier = modifier.background(RgColors.surface)) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The icon vector comes from view.icon through vector().
            GrowIconLabel(view.label, view.icon.vector())
            // Dp.Unspecified switches off Material3's minimum touch-target enforcement inside this
            // scope. The stepper's buttons keep their own size and do not pad out the cell.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                // Decrement and increment both send view.entity, with -1 and +1 respectively.
                // canDecrement and canIncrement control each direction separately, while enabled
                // is false for the whole grid when the block is dimmed.
                GrowStepper(
                    valueText = view.valueText,
                    unitText = view.unit,
                    onDecrement = { onStep(view.entity, -1) },
                    onIncrement = { onStep(view.entity, 1) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                    highlighted = view.staged,
                    canDecrement = view.canDecrement,
                    canIncrement = view.canIncrement,
                    testTag = item.testTagPrefix,
                    gap = 0.dp,
                    buttonDescription = view.label,
                )
            }
        }
        // The staged pip sits in the cell's top-end corner to mark a pending edit.
        if (view.staged) {
            StagedPip(Modifier.align(Alignment.TopEnd).padding(top = 7.dp, end = 8.dp))
        }
    }
}

/**
 * Climate status cell: a bordered panel with the headline over an optional detail line, on the
 * surface background.
 */
@Composable
private fun ClimateStatusBox(view: ClimateStatusView, modifier: Modifier = Modifier) {
    // The outer Box paints the surface colour and pads the bordered panel, keeping the panel inset
    // from the hairline gutters around the cell.
    Box(
        modifier = modifier
            .background(RgColors.surface)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .border(1.dp, RgColors.climateStatusBorder, RgShapes.stepper)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(view.strong, color = RgColors.ink, style = RgType.uiClimateStrong)
            // An empty detail string leaves only the headline in the panel.
            if (view.detail.isNotEmpty()) {
                Text(view.detail, style = RgType.uiClimateDetail)
            }
        }
    }
}
