/*
 * Lays out the inside of an add-entry button as a row: a plus icon, a 7 dp gap, then a label
 * naming the given noun.
 */
package com.calrenia.app.ui.plants

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calrenia.app.ui.theme.RgType

@Composable
internal fun RowScope.PlantDetailAddEntryContent(noun: String) {
    // The contentDescription is null, so screen readers skip the icon and read only the label
    // text.
    Icon(Icons.Outlined.Add, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(7.dp))
    Text("Add entry for this $noun", style = RgType.uiButton)
}
