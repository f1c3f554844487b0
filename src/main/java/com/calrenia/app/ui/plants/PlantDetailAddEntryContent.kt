package com.calrenia.app.ui.plants

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import com.calrenia.app.ui.theme.RgType

/**
 * Row content for the add-entry button. The label is "Add entry for this " plus the noun, e.g.
 * "Add entry for this plant".
 */
internal class PlantDetailAddEntryContent(
    private val noun: String,
) : Function3<RowScope, Composer, Int, Unit> {

    /**
     * Content of the add entry button
     */
    override fun invoke(
        `$this$Button`: RowScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // With mask 0x11, the pattern 0x10 means the caller reports no change, so the previous
        // output is reused when the composer allows skipping.
        if ((`$changed` and 0x11 == 0x10) && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                317654691, `$changed`, -1,
                "com.calrenia.app.ui.plants.PlantDetailScreen.<anonymous>.<anonymous> (PlantsScreens.kt:570)"
            )
        }
        // contentDescription is null, so the icon is not announced on its own. The text beside it
        // carries the meaning.
        Icon(
            imageVector = Icons.Outlined.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.Unspecified,
            composer = `$composer`,
            `$changed` = 0x1b0,
            `$default` = 0x8
        )
        // The 7 dp gap matches the icon-to-text spacing in the move button of the location card.
        Spacer(modifier = Modifier.width(7.dp), composer = `$composer`, `$changed` = 0x6)
        Text(
            text = (("Add entry for this " + noun)),
            modifier = Modifier,
            color = Color.Unspecified,
            fontSize = TextUnit.Unspecified,
            fontStyle = null,
            fontWeight = null,
            fontFamily = null,
            letterSpacing = TextUnit.Unspecified,
            textDecoration = null,
            textAlign = null,
            lineHeight = TextUnit.Unspecified,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 0x7fffffff,
            minLines = 0x1,
            onTextLayout = null,
            style = RgType.uiButton,
            composer = `$composer`,
            `$changed` = 0x0,
            `$changed1` = 0x0,
            `$default` = 0xfffe
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
