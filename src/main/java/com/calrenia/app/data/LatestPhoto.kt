package com.calrenia.app.data

/** Id of the latest photo and whether it is archived. */
data class LatestPhoto(val id: String, val archived: Boolean)
