/*
 * Composition local for the draft provider holder; it defaults to null, so readers must handle
 * absence.
 */
@file:JvmName("AssistantDraftRegistryKt")

package com.calrenia.app.ui.features

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalAssistantDraftRegistry: ProvidableCompositionLocal<AssistantDraftProviders?> = staticCompositionLocalOf { null }
