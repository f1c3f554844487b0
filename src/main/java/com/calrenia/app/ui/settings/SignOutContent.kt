/*
 * Draws the sign-out button's row content as a small logout icon, a gap and a text label chosen
 * from the current session.
 */
package com.calrenia.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrenia.app.data.Session

/**
 * Content of the sign-out button; in demo mode it reads "Leave demo" instead of "Sign out".
 */
@Composable
internal fun RowScope.SignOutContent(
    session: State<Session>,
) {
    // The icon has no content description because the text label beside it already names the
    // action.
    Icon(
        Icons.AutoMirrored.Outlined.Logout,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(8.dp))
    // Reading session.value here re-renders the label whenever the session State changes.
    Text(if (session.value.isDemo) "Leave demo" else "Sign out")
}
