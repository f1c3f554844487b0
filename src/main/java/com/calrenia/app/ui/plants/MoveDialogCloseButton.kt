/*
 * Renders the move dialog's Cancel action as a muted text button that calls onDismiss when
 * clicked.
 */
package com.calrenia.app.ui.plants

import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrenia.app.ui.muted

@Composable
internal fun MoveDialogCloseButton(
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>
) {
    TextButton(
        onClick = onDismiss,
        enabled = !busy.value,
        colors = ButtonDefaults.textButtonColors(contentColor = muted),
        content = { Text("Cancel") }
    )
}
