/*
 * Supplies an optional effort state to compositions and picks the longest effort chip label that
 * fits a width.
 */
package com.calrenia.app.ui.features

import androidx.compose.runtime.staticCompositionLocalOf

val LocalAssistantEffortState = staticCompositionLocalOf<AssistantEffortState?> { null }

fun assistantEffortChipLabel(
    level: String,
    availableWidth: Float,
    measure: (String) -> Float,
): String =
    listOf("Effort · $level", "Eff. · $level", level)
        .firstOrNull { measure(it) <= availableWidth }
        ?: level
