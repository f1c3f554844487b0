package com.calrenia.app.ui.theme

import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/**
 * CalreNia color scheme. Dark-only palette.
 */
val RgColorScheme = darkColorScheme(
  primary = RgColors.crimson2,
  onPrimary = RgColors.onAccent,
  primaryContainer = RgColors.crimsonDimOnSurface,
  onPrimaryContainer = RgColors.ink,
  inversePrimary = RgColors.cyan,
  secondary = RgColors.cyan,
  onSecondary = Color(0xFF06282B),
  secondaryContainer = RgColors.cyanDimOnSurface,
  onSecondaryContainer = RgColors.cyan,
  tertiary = RgColors.amber,
  onTertiary = Color(0xFF2B1D08),
  tertiaryContainer = RgColors.amberDimOnSurface,
  onTertiaryContainer = RgColors.amber,
  background = RgColors.bg,
  onBackground = RgColors.ink,
  surface = RgColors.surface,
  onSurface = RgColors.ink,
  surfaceVariant = RgColors.surface2,
  onSurfaceVariant = RgColors.ink2,
  surfaceTint = RgColors.crimson2,
  inverseSurface = RgColors.surfaceBright,
  inverseOnSurface = RgColors.ink,
  error = RgColors.danger,
  onError = Color(0xFF2A0908),
  errorContainer = RgColors.dangerDimOnSurface,
  onErrorContainer = Color(0xFFFFD9D9),
  outline = RgColors.ink4,
  outlineVariant = RgColors.hairlineOnSurface,
  scrim = Color.Black,
  surfaceBright = RgColors.surfaceBright,
  surfaceContainer = RgColors.surface,
  surfaceContainerHigh = RgColors.surface2,
  surfaceContainerHighest = RgColors.elev,
  surfaceContainerLow = RgColors.bg1,
  surfaceContainerLowest = RgColors.bg,
  surfaceDim = RgColors.bg
)

/** Crimson text selection handle and translucent crimson selection highlight. */
val RgSelectionColors = TextSelectionColors(
  handleColor = RgColors.crimson2,
  backgroundColor = RgColors.crimson2.copy(alpha = 0.28f)
)

/**
 * Root CalreNia theme. Wrap the entire app in this. Provides Material3 color scheme, shape,
 * and typography, plus the text selection colors and default content color.
 */
@Composable
fun RgTheme(content: @Composable () -> Unit) {
  // The same dark scheme is always applied; nothing here reads the system light/dark setting.
  MaterialTheme(
    colorScheme = RgColorScheme,
    shapes = RgMaterialShapes,
    typography = RgTypography
  ) {
    // Nested inside MaterialTheme so these values replace the selection colors MaterialTheme
    // provides from its scheme. Ink becomes the default content color for anything drawn outside a
    // Surface. Components that set LocalContentColor still override it beneath them.
    CompositionLocalProvider(
      LocalTextSelectionColors provides RgSelectionColors,
      LocalContentColor provides RgColors.ink,
      content = content
    )
  }
}

/** The app theme under its product name, as the previews call it; the same as [RgTheme]. */
@Composable
fun CalreNiaTheme(content: @Composable () -> Unit) {
  RgTheme(content)
}
