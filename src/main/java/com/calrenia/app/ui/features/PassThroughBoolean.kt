package com.calrenia.app.ui.features

// Identity predicate: passes the value through unchanged.
internal suspend fun Boolean.passThrough(): Boolean = this
