package com.calrenia.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Spa
import androidx.compose.material.icons.outlined.Yard
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The bottom navigation tabs. The nav item of each carries the test tag "nav-[tag]"; a tab that
 * [needsDiary] shows a placeholder on a server without Grow Diary.
 */
enum class MainTab(val label: String, val icon: ImageVector, val tag: String, val needsDiary: Boolean) {
    Grow("Grow", Icons.Outlined.Yard, "grow", false),
    Diary("Diary", Icons.AutoMirrored.Outlined.MenuBook, "diary", true),
    Plants("Plants", Icons.Outlined.Spa, "plants", true),
    Assistant("Assistant", Icons.Outlined.AutoAwesome, "assistant", true),
    More("More", Icons.Outlined.MoreHoriz, "more", false);

    companion object {
        /** The tab saved under [name]; Grow for a name no tab has. */
        fun parse(name: String): MainTab = entries.firstOrNull { it.name == name } ?: Grow
    }
}
