/*
 * Groups one month's plant growth timelines with their time zone, a completeness flag and an
 * optional notice.
 */
package com.calrenia.app.data

import java.time.YearMonth
import java.time.ZoneId

data class DiaryGrowthHistory(
    val month: YearMonth,
    val zoneId: ZoneId,
    val timelines: List<PlantGrowthTimeline>,
    val complete: Boolean,
    val notice: String?,
)
