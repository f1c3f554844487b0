/*
 * Renders the stored confirm label as text in the button type style; invoke takes a RowScope,
 * matching the shape of row content.
 */
package com.calrenia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calrenia.app.ui.theme.RgType

internal class ConfirmButtonLabel(private val confirmLabel: String) {
    @Composable
    operator fun invoke(RowScope: RowScope) {
        Text(confirmLabel, style = RgType.uiButton)
    }
}
