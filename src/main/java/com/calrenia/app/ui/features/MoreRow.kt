/*
 * Pairs a route with a title, subtitle and icon, visible only within this module.
 */
package com.calrenia.app.ui.features

import androidx.compose.ui.graphics.vector.ImageVector

internal data class MoreRow(val route: String, val title: String, val subtitle: String, val icon: ImageVector)
