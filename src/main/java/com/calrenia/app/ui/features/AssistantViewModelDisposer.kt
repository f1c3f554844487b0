package com.calrenia.app.ui.features

import androidx.compose.runtime.DisposableEffectResult

/** Clears the view model when the owning composable leaves composition. */
public class AssistantViewModelDisposer(private val model: AssistantViewModel) :
    DisposableEffectResult {
    /**
     * Leaving composition runs the model's onCleared cleanup directly.
     */
    override fun dispose() = model.onCleared()
}
