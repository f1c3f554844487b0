/*
 * Renders an entity access request inside a column: a title, the row's reason (with a default
 * sentence if none is given), each requested entity id, then three choices. Each choice calls
 * state.permission with the same row and one of "forever", "deny" or "once". All three buttons are
 * disabled while any of state.working, state.mutating or state.readOnly is true.
 */
package com.calrenia.app.ui.features

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calrenia.app.ui.arr
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.str

import org.json.JSONObject

@Composable
internal fun ColumnScope.AssistantPermissionCard(row: JSONObject, state: AssistantState) {
    Text("Entity access request", style = MaterialTheme.typography.titleMedium)
    Text(row.str("reason", "The assistant asks to read these entities."), color = muted)
    // Walks entity_ids by index and prints each entry through optString, so entries that are not
    // strings still show as text.
    for (i in 0 until row.arr("entity_ids").length()) {
        Text(row.arr("entity_ids").optString(i), style = MaterialTheme.typography.bodySmall)
    }
    // The permanent grant gets its own full-width button, above the row with the other two
    // choices.
    Button(onClick = { state.permission(row, "forever") }, modifier = Modifier.fillMaxWidth(), enabled = !state.working && !state.mutating && !state.readOnly) {
        Text("Allow always")
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        TextButton(onClick = { state.permission(row, "deny") }, enabled = !state.working && !state.mutating && !state.readOnly) {
            Text("Deny")
        }
        OutlinedButton(onClick = { state.permission(row, "once") }, enabled = !state.working && !state.mutating && !state.readOnly) {
            Text("Allow once")
        }
    }
}
