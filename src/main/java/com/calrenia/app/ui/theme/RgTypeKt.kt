/*
 * Builds a single Material 3 Typography in which all fifteen text styles use the RgType.ui font
 * family. The styles differ only in weight, size, line height and letter spacing.
 */
package com.calrenia.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Sizes fall from 44sp for displayLarge to 11sp for labelSmall. The display styles and the two
 * largest headlines tighten their letters with negative sp spacing, which grows more negative as
 * the size grows. labelSmall alone uses em spacing, so 0.04em at 11sp adds about 0.44sp. Any other
 * style leaves letterSpacing unspecified. W600 marks display, headline, titleLarge and labelLarge,
 * W500 marks the smaller titles and labels, and W400 marks body text. bodyLarge's 24sp line over
 * 16sp text gives a 1.5 ratio.
 */
val RgTypography: Typography = Typography(
    displayLarge = TextStyle(fontFamily = RgType.ui, fontWeight = FontWeight.W600, fontSize = 44.sp, lineHeight = 48.sp,    letterSpacing = (-1.2).sp),
    displayMedium = TextStyle(fontFamily = RgType.ui, fontWeight = FontWeight.W600, fontSize = 36.sp, lineHeight = 42.sp,    letterSpacing = (-0.8).sp),
    displaySmall = TextStyle(fontFamily = RgType.ui, fontWeight = FontWeight.W600, fontSize = 32.sp, lineHeight = 38.sp,    letterSpacing = (-0.6).sp),
    headlineLarge = TextStyle(fontFamily = RgType.ui, fontWeight = FontWeight.W600, fontSize = 28.sp, lineHeight = 34.sp,    letterSpacing = (-0.5).sp),
    headlineMedium = TextStyle(fontFamily = RgType.ui, fontWeight = FontWeight.W600, fontSize = 24.sp, lineHeight = 30.sp,    letterSpacing = (-0.3).sp),
    headlineSmall = TextStyle(fontFamily = RgType.ui, fontWeight = FontWeight.W600, fontSize = 20.sp, lineHeight = 26.sp),
    titleLarge = TextStyle(fontFamily = RgType.ui, fontWeight = FontWeight.W600, fontSize = 18.sp, lineHeight = 24.sp),
    titleMedium = TextStyle(fontFamily = RgType.ui, fontWeight = FontWeight.W500, fontSize = 15.sp, lineHeight = 22.sp),
    titleSmall = TextStyle(fontFamily = RgType.ui, fontWeight = FontWeight.W500, fontSize = 13.5.sp, lineHeight = 18.sp),
    bodyLarge = TextStyle(fontFamily = RgType.ui, fontWeight = FontWeight.W400, fontSize = 16.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontFamily = RgType.ui, fontWeight = FontWeight.W400, fontSize = 14.sp, lineHeight = 20.sp),
    bodySmall = TextStyle(fontFamily = RgType.ui, fontWeight = FontWeight.W400, fontSize = 12.sp, lineHeight = 17.sp),
    labelLarge = TextStyle(fontFamily = RgType.ui, fontWeight = FontWeight.W600, fontSize = 13.sp, lineHeight = 18.sp),
    labelMedium = TextStyle(fontFamily = RgType.ui, fontWeight = FontWeight.W500, fontSize = 12.sp, lineHeight = 16.sp),
    labelSmall = TextStyle(fontFamily = RgType.ui, fontWeight = FontWeight.W500, fontSize = 11.sp, lineHeight = 15.sp, letterSpacing = 0.04.em),
)
