package com.calrenia.app.data

/**
 * One plant's growth segments.
 */
data class PlantGrowthTimeline(val plant: DiaryCalendarPlant, val segments: List<GrowthSegment>)
