/*
 * Draws one Icon whose image and content description both follow the visible flag, so the picture
 * and its spoken label always switch together.
 */
package com.calrenia.app.ui.signin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Trailing icon of a secret field that reflects whether the value is shown.
internal class SecretFieldIcon(
    private val visible: Boolean,
    private val hideLabel: String,
    private val showLabel: String
) {
    /**
     * Reads only constructor values, so the icon changes only when a new instance is built with a
     * different visible flag.
     */
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (visible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
            contentDescription = if (visible) hideLabel else showLabel
        )
    }
}
