package com.calrenia.app.ui.grow

/** A labelled "on … off" window config. */
data class TimerWindowConfig(val label: String, val on: String, val off: String)
