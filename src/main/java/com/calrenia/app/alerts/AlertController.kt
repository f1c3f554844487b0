package com.calrenia.app.alerts

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Provides the notification permission request to composables; null when none is installed. */
val LocalNotificationPermissionRequest: ProvidableCompositionLocal<NotificationPermissionRequest?> =
  staticCompositionLocalOf { null }
