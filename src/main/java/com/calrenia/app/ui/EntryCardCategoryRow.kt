/*
 * Fills a flow row on an entry card. It places a category chip first, then one monospace text line
 * that entryCardDateLine builds from the event's formatted time and subtype label. The text is
 * centred vertically against the chip and is cut with an ellipsis after two lines.
 */
package com.calrenia.app.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.calrenia.app.ui.diary.CategoryChip
import com.calrenia.app.ui.diary.EntryCategories
import com.calrenia.app.ui.diary.EntryCategory
import com.calrenia.app.ui.theme.RgType
import org.json.JSONObject

@OptIn(ExperimentalLayoutApi::class)
internal class EntryCardCategoryRow(private val category: EntryCategory, private val event: JSONObject) : @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(flowRowScope: FlowRowScope) {
        CategoryChip(category)
        // optLong gives 0 when "ts" is missing or not a number, so prettyTime then formats 0.
        val timeLabel = prettyTime(event.optLong("ts"))
        val subtypeLabel = EntryCategories.subtypeLabel(event.str("subtype"))
        Text(
            entryCardDateLine(timeLabel, subtypeLabel),
            with(flowRowScope) { Modifier.align(Alignment.CenterVertically) },
            style = RgType.monoSmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
