package com.calrenia.app.ui.features

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * wasSecure records whether the window already had FLAG_SECURE, so dispose leaves a flag set
 * elsewhere in place.
 */
class SecretEntryDispose(
    private val wasSecure: Boolean,
    private val window: Window?,
    private val value: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Wipe the entered secret and drop FLAG_SECURE unless the window already had it.
        value.value = ""
        if (!wasSecure) {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
