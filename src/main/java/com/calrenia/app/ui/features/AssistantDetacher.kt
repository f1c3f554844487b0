/*
 * A disposal result that calls detach on the view model when its effect leaves composition.
 */
package com.calrenia.app.ui.features

import androidx.compose.runtime.DisposableEffectResult

class AssistantDetacher(private val holder: AssistantViewModel) : DisposableEffectResult {
    override fun dispose() {
        holder.detach()
    }
}
