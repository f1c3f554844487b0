package com.calrenia.app.ui.signin

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

// Clears FLAG_SECURE on dispose unless the window was already secure before.
internal class SecureWindowDisposable(
    private val window: Window?,
    private val wasSecure: Boolean
) : DisposableEffectResult {
    override fun dispose() {
        // A null window has nothing to restore. A flag that was already set is left as it was
        // found.
        if (window != null && !wasSecure) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
