package com.calrenia.app.ui.grow

/** Buzzer mute toggle plus its countdown and editable duration. */
data class BuzzerView(
    val toggle: ToggleView,
    val muted: Boolean,
    /** Live countdown value (seconds). */
    val remainingSeconds: Double,
    val timerText: String,
    val stateText: String,
    val durationEntity: String,
    /** Pre-formatted duration value. */
    val durationText: String,
    val durationAvailable: Boolean,
    val canShorten: Boolean,
    val canLengthen: Boolean,
)
