package com.calrenia.app.data

/** A plant as the calendar knows it, with its archive time if archived. */
data class DiaryCalendarPlant(
    val id: String,
    val name: String,
    val kind: String = "plant",
    val archivedTs: Long? = null,
)
