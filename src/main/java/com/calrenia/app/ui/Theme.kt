/*
 * Binds the app's colour names to the Rig theme colours, maps free-form status text to a tone
 * colour, and exposes the Rig colour scheme, selection colours and theme wrapper under app names.
 * Every value here is a read-only alias with no shared state.
 */
package com.calrenia.app.ui

import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgTheme
import com.calrenia.app.ui.theme.RgColorScheme
import com.calrenia.app.ui.theme.RgSelectionColors
import java.util.Locale

// App colour names mapped onto the Rig colour roles.

internal val forest = RgColors.crimson2           // primary — deep crimson
internal val sage = RgColors.crimsonDimOnSurface
internal val ink = RgColors.ink                   // text
internal val muted = RgColors.ink2                // text-2
internal val amber = RgColors.amber               // warning
internal val canvasColor = RgColors.bg            // bg
internal val surfaceColor = RgColors.surface         // card layer
internal val surfaceRaised = RgColors.elev           // raised layer
internal val onAccent = RgColors.onAccent            // on-primary text
internal val outlineColor = RgColors.ink3         // hairline
internal val dividerColor = RgColors.divider
internal val warningSurface = RgColors.warningSurface
internal val success = RgColors.veg               // live/healthy
internal val botanicalGreen = RgColors.veg
internal val errorAccent = RgColors.danger

/** Maps a status text to its tone: healthy, error, attention, in progress, or neutral. */
fun statusTone(text: String): Color {
    // Trimming and root-locale lowercasing make matching ignore case and locale, so " Ready " and
    // "READY" both match "ready".
    val s = text.trim().lowercase(Locale.ROOT)
    // Branches run in order and the first match wins: a text starting with "verified" takes the
    // success tone whatever follows, and "upload failed" reaches the error branch only because it
    // is not in the success set.
    return when {
        s in setOf(
            "on target", "healthy", "connected", "ready", "enabled", "active", "done",
            "complete", "completed", "applied", "running", "saved",
        ) || s.startsWith("verified") -> success
        s.contains("failed") || s.contains("error") -> errorAccent
        s.startsWith("needs ") || s.startsWith("paused") ||
            s in setOf("monitoring", "not reachable", "device access off", "awaiting approval") -> amber
        // Exact matches only, so "loading data" falls through to muted.
        s in setOf(
            "working", "pending", "proposed", "staged", "queued", "scheduled",
            "in progress", "review in progress", "saving", "uploading", "loading",
        ) -> RgColors.cyan
        else -> muted
    }
}

/**
 * The app's scheme and selection colours are the Rig ones, unchanged.
 */
internal val DarkPalette: ColorScheme = RgColorScheme
internal val DarkSelectionColors: TextSelectionColors = RgSelectionColors

/**
 * Delegates entirely to RgTheme and adds no colours or settings of its own.
 */
@Composable
fun RitiTheme(content: @Composable () -> Unit) {
    RgTheme(content)
}
