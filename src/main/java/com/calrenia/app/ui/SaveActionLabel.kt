/*
 * Renders a save button's row content: a download icon, a spacer, and a label picked from the
 * saving state and the attachment kind.
 */
package com.calrenia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.SaveActionLabel(isPhoto: Boolean, saving: MutableState<Boolean>) {
  // With a null contentDescription, accessibility services skip the icon and rely on the label
  // text.
  Icon(Icons.Outlined.Download, contentDescription = null, modifier = Modifier.size(17.dp))
  Spacer(Modifier.width(5.dp))
  Text(
    when {
      // Checked first, so while saving is true the label is the same for photos and files.
      saving.value -> "Saving…"
      isPhoto -> "Save photo"
      else -> "Save file"
    }
  )
}
