/*
 * Renders each history JSON entry as a name line over a mono line holding the relation label and a
 * date span. Entries are drawn in list order, with a hairline only between consecutive entries.
 */
package com.calrenia.app.ui.plants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.calrenia.app.data.Subject
import com.calrenia.app.ui.ink
import com.calrenia.app.ui.str
import com.calrenia.app.ui.theme.RgHairline
import com.calrenia.app.ui.theme.RgType
import org.json.JSONObject

/** Placement history rows, separated by hairlines. */
@Composable
internal fun ColumnScope.PlantHistoryRows(history: MutableState<List<JSONObject>>, byId: Map<String, Subject>) {
    val entries = history.value
    entries.forEachIndexed { idx, h ->
        val tgt = byId[h.str("target_id")]
        // The name comes from the current Subject in byId first, then the entry's stored
        // target_name, then the raw target_id.
        val name = tgt?.name ?: h.str("target_name", h.str("target_id"))
        // Uses start_ts when present and falls back to ts otherwise.
        val start = h.optLong("start_ts", h.optLong("ts"))
        // A missing or JSON-null end_ts becomes 0, and 0 turns the span into an open "– now"
        // ending.
        val end = if (h.isNull("end_ts")) 0L else h.optLong("end_ts")
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(name, color = ink, style = MaterialTheme.typography.bodyMedium)
            Text(
                relationLabel(h.str("relation")) + " · " + formatDate(start) + (if (end > 0) " – " + formatDate(end) else " – now"),
                style = RgType.monoSmall,
            )
        }
        // Entries [a, b, c] give a, hairline, b, hairline, c; an empty list draws nothing.
        if (idx < history.value.lastIndex) RgHairline()
    }
}
