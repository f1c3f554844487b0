/*
 * Shows an edit icon button whose click only sets the caller's edit flag to true; nothing here
 * sets it back to false.
 */
package com.calrenia.app.ui.plants

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrenia.app.data.Subject

@Composable
internal fun PlantDetailEditButton(edit: MutableState<Boolean>, subject: Subject?, noun: String) {
    // The button is disabled while subject is null, so the flag cannot be set before a subject
    // exists.
    IconButton(onClick = { edit.value = true }, enabled = subject != null) {
        Icon(Icons.Outlined.Edit, contentDescription = "Edit $noun")
    }
}
