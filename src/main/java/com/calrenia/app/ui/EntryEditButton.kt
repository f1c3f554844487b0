/*
 * Shows an edit icon button for the entry held in the state, tagged "entry-edit" for tests.
 */
package com.calrenia.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import org.json.JSONObject

internal class EntryEditButton(private val onEdit: (JSONObject) -> Unit, private val entry: MutableState<JSONObject>, private val loading: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // onClick reads entry.value when tapped, so onEdit gets the latest entry. The button is
        // disabled while loading, when the id is blank, or when the status is "superseded".
        IconButton(
            onClick = { onEdit(entry.value) },
            Modifier.testTag("entry-edit"),
            content = { Icon(Icons.Outlined.Edit, "Edit entry") },
            enabled = !loading.value && !entry.value.str("id").isBlank() && entry.value.str("status") != "superseded"
        )
    }
}
