package com.calrenia.app.ui.features

/** Lights being watched, plus the inputs that are still missing. */
data class LightWatch(val lights: List<WatchedLight>, val missingInputs: List<String>)
