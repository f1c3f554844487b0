/*
 * Fills a button row with a 17dp location icon, a 6dp gap and a "Move" label built from the
 * caller's noun.
 */
package com.calrenia.app.ui.plants

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.MoveButtonContent(noun: String) {
    // The icon has a null content description, so the Text label alone names the action.
    Icon(Icons.Outlined.LocationOn, null, Modifier.size(17.dp))
    Spacer(Modifier.width(6.dp))
    Text("Move $noun")
}
