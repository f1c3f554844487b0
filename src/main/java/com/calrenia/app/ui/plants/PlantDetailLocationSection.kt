/*
 * Renders the location part of a plant detail screen. It shows the subject's place path, which
 * locationPath builds from the id and the current subject and placement lists, then the creation
 * date, then a move button. The section reads the State values during composition, so it redraws
 * when those lists change. Its only write is setting move to true, and nothing here sets it back
 * to false.
 */
package com.calrenia.app.ui.plants

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.calrenia.app.data.Placement
import com.calrenia.app.data.Subject
import com.calrenia.app.ui.SmallLabel
import com.calrenia.app.ui.ink
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.theme.RgShapes
import com.calrenia.app.ui.theme.RgType

@Composable
internal fun ColumnScope.PlantDetailLocationSection(
    id: String,
    subject: Subject,
    move: MutableState<Boolean>,
    subjects: State<List<Subject>>,
    placements: State<Map<String, List<Placement>>>,
    noun: String,
) {
    SmallLabel("Location")
    // A blank path, including one of only whitespace, counts as unplaced. The text then falls back
    // to "Not placed" in the muted colour. Any other path shows in ink.
    val path = locationPath(id, subjects.value, placements.value)
    Text(
        path.ifBlank { "Not placed" },
        color = if (path.isBlank()) muted else ink,
        style = MaterialTheme.typography.titleMedium,
    )
    Text("Added " + formatDate(subject.createdTs), style = RgType.monoSmall)
    // The move button works only while the subject is not archived; a click opens the move picker.
    OutlinedButton(
        onClick = { move.value = true },
        modifier = Modifier.testTag("plant-move"),
        enabled = !subject.isArchived,
        shape = RgShapes.sm,
    ) {
        Icon(Icons.Outlined.MyLocation, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(7.dp))
        Text("Move $noun", style = RgType.uiButton)
    }
}
