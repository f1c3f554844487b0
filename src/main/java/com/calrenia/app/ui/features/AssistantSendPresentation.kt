/*
 * Pairs the send button's mode with whether it accepts taps.
 */
package com.calrenia.app.ui.features

internal data class AssistantSendPresentation(
    val mode: AssistantSendMode,
    val enabled: Boolean,
)
