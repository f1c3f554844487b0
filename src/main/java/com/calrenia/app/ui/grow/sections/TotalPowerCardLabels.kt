/*
 * Supplies a Compose label that draws a dotted LIVE pill in the Ok tone.
 */
package com.calrenia.app.ui.grow.sections

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.calrenia.app.ui.theme.RgPill
import com.calrenia.app.ui.theme.RgTone
import com.calrenia.app.ui.theme.RgType

/**
 * Uses the monoRange style with only its letter spacing swapped for that of monoCount.
 */
internal val liveLabel: @Composable RowScope.() -> Unit = {
    RgPill(
        "LIVE",
        RgTone.Ok,
        textStyle = RgType.monoRange.copy(letterSpacing = RgType.monoCount.letterSpacing),
        dotted = true,
    )
}
