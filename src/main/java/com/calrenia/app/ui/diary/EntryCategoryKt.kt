/*
 * Draws an entry category as a pill-shaped chip with a translucent fill and border in the
 * category's color, holding its icon and upper-cased label. The string overload looks the category
 * up through EntryCategories.of and hands it to the first, so both share one layout.
 */
package com.calrenia.app.ui.diary

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.calrenia.app.ui.theme.RgShapes
import com.calrenia.app.ui.theme.RgType

import java.util.Locale

@Composable
fun CategoryChip(category: EntryCategory, modifier: Modifier = Modifier) {
    // Caller modifiers come first, so they apply outside the pill; clip precedes background so the
    // 14% fill is cut to the pill, and padding comes last to sit inside the 22% border.
    Row(
        modifier
            .clip(RgShapes.pill)
            .background(category.color.copy(alpha = 0.14f))
            .border(1.dp, category.color.copy(alpha = 0.22f), RgShapes.pill)
            .padding(horizontal = 9.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description marks the icon as decorative, leaving the label as the text.
        Icon(category.icon, null, Modifier.size(13.dp), tint = category.color)
        // Upper-casing follows the device's default locale, so casing rules can differ by
        // language; maxLines keeps the chip one line tall.
        Text(category.label.uppercase(Locale.getDefault()), color = category.color, maxLines = 1, style = RgType.monoPill)
    }
}

/** Convenience: chip straight from an entry's type/subtype. */
@Composable
fun CategoryChip(type: String, subtype: String = "", modifier: Modifier = Modifier) =
    CategoryChip(EntryCategories.of(type, subtype), modifier)
