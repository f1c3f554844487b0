/*
 * Holds one reusable Compose button label showing Discard in the button text style.
 */
package com.calrenia.app.ui.grow.sections

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calrenia.app.ui.theme.RgType

internal val discardLabel: @Composable RowScope.() -> Unit = { Text("Discard", style = RgType.uiButton) }
