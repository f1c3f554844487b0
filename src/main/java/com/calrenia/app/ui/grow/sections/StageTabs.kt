package com.calrenia.app.ui.grow.sections

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.calrenia.app.ui.grow.StageTabView
import com.calrenia.app.ui.grow.TentId
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgMotion
import com.calrenia.app.ui.theme.RgShapes
import com.calrenia.app.ui.theme.RgType

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Segmented tab control: a 1dp-bordered `RgShapes.tabs` bar with 4dp padding holding one selectable column per tab, with a filled
 * `RgShapes.tabIndicator` under the active column that slides on `RgMotion.tabOvershoot` and is tinted by `RgColors.stageTint`
 * (depending on whether the selected tent is `Bloom`), with a radial gradient glow. Padding top 14, start/end = gutter.
 * Each cell: `RgType.uiTab` label, plus the badge text in `RgType.monoCount`, muted.
 *
 * @param tabs the tabs in display order.
 * @param selected the chosen tent.
 * @param onSelect called with the tapped tab's tent.
 */
@Composable
public fun StageTabs(
    tabs: List<StageTabView>,
    selected: TentId,
    onSelect: (TentId) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Nothing is drawn for an empty list, which also keeps the cell width below from dividing by
    // zero.
    if (tabs.isEmpty()) return

    // Clamp the indicator to the first column when the selected tent has no tab.
    val index = tabs.indexOfFirst { it.id == selected }.coerceAtLeast(0)
    // The indicator's position is animated as a column index and turned into an x offset inside the bar.
    val fraction by animateFloatAsState(
        targetValue = index.toFloat(),
        animationSpec = tween(durationMillis = 280, easing = RgMotion.tabOvershoot),
        label = "stage-indicator",
    )
    // The tint depends only on whether the selection is Bloom, so moving between two other tents
    // leaves the colour unchanged.
    val tint by animateColorAsState(
        targetValue = RgColors.stageTint(selected == TentId.Bloom),
        animationSpec = tween(durationMillis = 280),
        label = "stage-tint",
    )

    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = growGutter, top = 14.dp, end = growGutter)
            .clip(RgShapes.tabs)
            .background(RgColors.surface)
            .border(1.dp, RgColors.hairline, RgShapes.tabs)
            .padding(4.dp),
    ) {
        // The filled indicator column under the active cell; the cell width comes from the measured bar width.
        BoxWithConstraints(Modifier.matchParentSize()) {
            // This matches each weight(1f) column, since both fill the same padded area. For
            // example, a 300dp bar with 3 tabs gives 100dp cells, and a fraction of 1.5 mid-slide
            // puts the indicator at 150dp.
            val cell = maxWidth / tabs.size
            // The lambda offset reads the animated fraction during placement, so each animation
            // frame moves the indicator without measuring it again.
            Box(
                Modifier
                    .offset { IntOffset((cell.toPx() * fraction).roundToInt(), 0) }
                    .width(cell)
                    .fillMaxHeight()
                    .clip(RgShapes.tabIndicator)
                    .background(tint.copy(alpha = 0.14f))
                    .drawBehind {
                        // The radius is 0.6 of the longer side. For a 100×40 cell that is 60, a
                        // little past the corner distance of about 54, so the glow fades out just
                        // beyond the corners.
                        val r = 0.6f * max(size.width, size.height)
                        drawRect(
                            brush = Brush.radialGradient(
                                colors = listOf(tint.copy(alpha = 0.35f), Color.Transparent),
                                center = Offset(size.width / 2f, size.height / 2f),
                                radius = r,
                            ),
                        )
                    },
            )
        }

        // This is drawn after the indicator so the labels sit on top of it. The selectable group
        // exposes the cells to accessibility as one set of tabs.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .selectableGroup(),
            verticalAlignment = Alignment.Top,
        ) {
            // When the selected tent has no tab, no cell is marked selected, even though the
            // indicator sits under the first column.
            tabs.forEach { tab ->
                val isSelected = tab.id == selected
                // Clipping before selectable keeps the press ripple inside the indicator shape.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RgShapes.tabIndicator)
                        .selectable(selected = isSelected, role = Role.Tab, onClick = { onSelect(tab.id) })
                        .testTag("grow-tab-${tab.id.key}")
                        .padding(vertical = 10.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val labelColor by animateColorAsState(
                        if (isSelected) RgColors.ink else RgColors.ink3,
                        tween(280),
                        label = "tab-label",
                    )
                    val badgeColor by animateColorAsState(
                        if (isSelected) RgColors.ink3 else RgColors.ink4,
                        tween(280),
                        label = "tab-badge",
                    )
                    Text(text = tab.label, color = labelColor, maxLines = 1, style = RgType.uiTab)
                    // The badge keeps the monoCount style but takes its letter spacing from
                    // monoLabel.
                    Text(
                        text = tab.badge,
                        modifier = Modifier.padding(start = 8.dp),
                        color = badgeColor,
                        maxLines = 1,
                        style = RgType.monoCount.copy(letterSpacing = RgType.monoLabel.letterSpacing),
                    )
                }
            }
        }
    }
}
