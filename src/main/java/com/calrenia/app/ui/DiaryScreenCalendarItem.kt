/*
 * Adapts the diary calendar into a lazy list item. Each composition it reads the shared state
 * holders, parses the stored month and day strings, and passes them with callbacks to
 * DiaryCalendarContent. The callbacks write back into the same holders, so the month and the
 * selected day stay consistent.
 */
package com.calrenia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.calrenia.app.data.Gateway
import com.calrenia.app.data.Subject

import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

internal class DiaryScreenCalendarItem(
    private val gateway: Gateway,
    private val revision: Int,
    private val calendarMonth: MutableState<String>,
    private val calendarDay: MutableState<String>,
    private val timelinesEnabled: MutableState<Boolean>,
    private val openEntry: (String) -> Unit,
    private val newEntryDate: MutableState<String?>,
    private val create: MutableState<Boolean>,
    private val subjects: State<List<Subject>>,
    private val filterSubject: MutableState<String>,
    private val retry: MutableIntState,
    private val serverZone: State<ZoneId>
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(itemScope: LazyItemScope) {
    // calendarMonth must hold a year-month such as "2024-02" and calendarDay an ISO date, or
    // parsing throws during composition. Adding retry to revision changes the value passed each
    // time retry is bumped. On a month change the day is clamped, so Jan 31 moving to February
    // 2024 becomes Feb 29. Picking a date moves the month to match it. Opening a date stores it
    // before setting create.
    DiaryCalendarContent(
        gateway = gateway,
        subjects = subjects.value,
        subject = filterSubject.value,
        month = YearMonth.parse(calendarMonth.value),
        selectedDate = LocalDate.parse(calendarDay.value),
        timelinesEnabled = timelinesEnabled.value,
        revision = retry.intValue + revision,
        onMonthChange = { next ->
              calendarMonth.value = next.toString()
              // Keep the selected day within the length of the new month.
              calendarDay.value = next.atDay(LocalDate.parse(calendarDay.value).dayOfMonth.coerceAtMost(next.lengthOfMonth())).toString()
            },
        onDateChange = { selectedDate ->
              calendarDay.value = selectedDate.toString()
              calendarMonth.value = YearMonth.from(selectedDate).toString()
            },
        onTimelinesChange = { enabled -> timelinesEnabled.value = enabled },
        onOpenEntry = openEntry,
        onOpenDate = { date ->
              newEntryDate.value = date.toString()
              create.value = true
            },
        serverZone = serverZone.value)
  }
}
