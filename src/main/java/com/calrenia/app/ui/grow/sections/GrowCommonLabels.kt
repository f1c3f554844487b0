/*
 * Keeps the Cancel and Set time button labels as RowScope lambdas, ready to pass into button
 * slots.
 */
package com.calrenia.app.ui.grow.sections

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgType

internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = RgColors.ink2, style = RgType.uiButton)
}
/**
 * Drawn in crimson2, while Cancel uses ink2, so the two labels differ in colour.
 */
internal val setTimeLabel: @Composable RowScope.() -> Unit = {
    Text("Set time", color = RgColors.crimson2, style = RgType.uiButton)
}
