/*
 * Shows the edit-note icon on a plant card, with a content description that names the plant so
 * assistive tools announce which plant the entry is for.
 */
package com.calrenia.app.ui.plants

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.calrenia.app.data.Subject
import com.calrenia.app.ui.theme.RgColors

@Composable
internal fun PlantCardEditIcon(plant: Subject) {
    Icon(
        Icons.Outlined.EditNote,
        "Add entry for ${plant.name}",
        tint = RgColors.ink2
    )
}
