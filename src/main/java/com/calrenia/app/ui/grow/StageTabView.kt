package com.calrenia.app.ui.grow

/** A stage tab as the view renders it. */
data class StageTabView(val id: TentId, val label: String, val badge: String)
