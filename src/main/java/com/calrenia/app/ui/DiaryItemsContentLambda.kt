package com.calrenia.app.ui

import androidx.compose.runtime.Composable
import com.calrenia.app.data.DiaryCalendarEvent

/**
 * The selected day's entries under the calendar: a title, a subtitle and one row per entry.
 */
internal class DiaryItemsContentLambda(
    val items: List<DiaryCalendarEvent>,
    val onDone: () -> Unit,
    val onSelect: (String) -> Unit,
    val title: String,
    val subtitle: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = diaryItemsContent(items, onDone, onSelect, title, subtitle)
}
