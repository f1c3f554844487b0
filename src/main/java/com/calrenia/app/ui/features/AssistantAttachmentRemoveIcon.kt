/*
 * Draws an 18dp close icon whose accessibility label names the attachment from its "name" field,
 * with "attachment" passed to str as the default.
 */
package com.calrenia.app.ui.features

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrenia.app.ui.str
import org.json.JSONObject

@Composable
internal fun AssistantAttachmentRemoveIcon(attachment: JSONObject) {
    Icon(
        Icons.Outlined.Close,
        contentDescription = "Remove ${attachment.str("name", "attachment")}",
        modifier = Modifier.size(18.dp),
    )
}
