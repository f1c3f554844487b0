/*
 * Supplies the update banner as a composable slot that shows the current update state and pushes
 * the update overlay when the banner is opened.
 */
package com.calrenia.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.calrenia.app.update.UpdateBanner
import com.calrenia.app.update.UpdateState

internal class UpdateBannerSlot(
    private val stack: List<String>,
    private val overlayText: MutableState<String>,
    private val updateState: State<UpdateState>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading updateState.value here recomposes the banner when the state changes, and the
        // remembered onOpen callback is rebuilt only when stack or overlayText changes.
        UpdateBanner(
            state = updateState.value,
            onOpen = remember(stack, overlayText) {
                { signedInAppPush(stack, overlayText, Overlay.Update) }
            }
        )
    }
}
