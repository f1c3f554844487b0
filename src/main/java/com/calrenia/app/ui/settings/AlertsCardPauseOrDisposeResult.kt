/*
 * Gives the alerts card's resume/pause effect a pause-or-dispose result that does no work, so
 * pausing or leaving composition runs no cleanup.
 */
package com.calrenia.app.ui.settings

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class AlertsCardPauseOrDisposeResult(private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult {
  override fun runPauseOrOnDisposeEffect() {
    // The owner is taken from the scope but not used.
    val lifecycleOwner: LifecycleOwner = scope
    // Nothing to do on pause or dispose.
  }

}
