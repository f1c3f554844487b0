package com.calrenia.app.ui.theme

/** A tab entry with an optional [badge]. */
data class RgTabItem(val label: String, val badge: String? = null)
