package com.calrenia.app.ui.features

import androidx.compose.runtime.DisposableEffectResult
import com.calrenia.app.voice.VoiceComposerState

/**
 * Cancels [voice] when the effect is disposed.
 */
internal class AssistantMicDisposer(private val voice: VoiceComposerState) : DisposableEffectResult { override fun dispose() = voice.cancel() }
