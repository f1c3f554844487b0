package com.calrenia.app.ui

import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgTheme
import com.calrenia.app.ui.theme.rgColorScheme
import com.calrenia.app.ui.theme.rgSelectionColors
import java.util.Locale

// App colour names mapped onto the Rig colour roles.

internal val Forest = RgColors.Crimson2           // primary — deep crimson
internal val Sage = RgColors.CrimsonDimOnSurface
internal val Ink = RgColors.Ink                   // text
internal val Muted = RgColors.Ink2                // text-2
internal val Amber = RgColors.Amber               // warning
internal val CanvasColor = RgColors.Bg            // bg
internal val SurfaceColor = RgColors.Surface         // card layer
internal val SurfaceRaised = RgColors.Elev           // raised layer
internal val OnAccent = RgColors.OnAccent            // on-primary text
internal val OutlineColor = RgColors.Ink3         // hairline
internal val DividerColor = RgColors.Divider
internal val WarningSurface = RgColors.WarningSurface
internal val Success = RgColors.Veg               // live/healthy
internal val BotanicalGreen = RgColors.Veg
internal val ErrorAccent = RgColors.Danger

/** Maps a status text to its tone: healthy, error, attention, in progress, or neutral. */
fun statusTone(text: String): Color {
    // Locale.ROOT keeps lower-casing the same on every device locale, so the fixed phrases below
    // still match.
    val s = text.trim().lowercase(Locale.ROOT)
    // Branch order settles overlaps. Text starting with "verified" is a success even if it
    // mentions an error. "needs review after error" takes the error tone, not Amber.
    return when {
        s in setOf(
            "on target", "healthy", "connected", "ready", "enabled", "active", "done",
            "complete", "completed", "applied", "running", "saved",
        ) || s.startsWith("verified") -> Success
        // Substring match, so "upload failed" or "error: timeout" both get the error tone.
        s.contains("failed") || s.contains("error") -> ErrorAccent
        s.startsWith("needs ") || s.startsWith("paused") ||
            s in setOf("monitoring", "not reachable", "device access off", "awaiting approval") -> Amber
        // Exact matches only, so "loading…" or "queued (2)" fall through to Muted.
        s in setOf(
            "working", "pending", "proposed", "staged", "queued", "scheduled",
            "in progress", "review in progress", "saving", "uploading", "loading",
        ) -> RgColors.Cyan
        else -> Muted
    }
}

internal val DarkPalette: ColorScheme = rgColorScheme
internal val DarkSelectionColors: TextSelectionColors = rgSelectionColors

@Composable
fun RitiTheme(content: @Composable () -> Unit) {
    RgTheme(content)
}
