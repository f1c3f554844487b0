package com.calrenia.app.ui.diary

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Display metadata for a diary entry type. */
data class EntryCategory(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val color: Color,
)
