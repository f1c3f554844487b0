/*
 * Button caption that reads Loading… while refreshing is true and Refresh otherwise, styled with
 * RgType.uiButton.
 */
package com.calrenia.app.ui.features

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.calrenia.app.ui.theme.RgType

@Composable
internal fun RowScope.RefreshLabel(refreshing: Boolean) {
    Text(if (refreshing) "Loading…" else "Refresh", style = RgType.uiButton)
}
