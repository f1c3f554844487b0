/*
 * Fills a button row with an icon, a 6dp gap and a label that all follow the subject's archived
 * flag: archived subjects offer "Restore", the rest "Archive", each followed by the caller's noun.
 */
package com.calrenia.app.ui.plants

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Unarchive
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrenia.app.data.Subject

@Composable
internal fun RowScope.ArchiveButtonContent(subject: Subject, noun: String) {
    // The icon has a null content description, so only the Text beside it names the action.
    Icon(if (subject.isArchived) Icons.Outlined.Unarchive else Icons.Outlined.Archive, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(if (subject.isArchived) "Restore $noun" else "Archive $noun")
}
