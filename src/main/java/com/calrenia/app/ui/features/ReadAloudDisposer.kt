/*
 * A disposal result that stops ReadAloud when its effect leaves composition.
 */
package com.calrenia.app.ui.features

import androidx.compose.runtime.DisposableEffectResult

class ReadAloudDisposer : DisposableEffectResult {
    override fun dispose() {
        ReadAloud.stop()
    }
}
