/*
 * Renders the signed-in screen for one ScreenTarget. It picks a saved-state key from the overlay
 * route or the tab name. It then draws a full-size, top-start Column whose body is a
 * SignedInAppOverlayContent inside that key's SaveableStateProvider. Every app state and callback
 * it needs comes in through the constructor and is passed on unchanged.
 */
package com.calrenia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.calrenia.app.data.GardenStore
import com.calrenia.app.data.RitiRepository
import com.calrenia.app.data.Session
import com.calrenia.app.update.UpdateManager
import com.calrenia.app.update.UpdateState

/**
 * stackText and tabName arrive as MutableState and are handed on as the same objects, so writes
 * below reach the caller's state.
 */
internal class SignedInScreenContent(
    private val screens: SaveableStateHolder,
    private val diaryMissing: Boolean,
    private val stack: List<String>,
    private val stackText: MutableState<String>,
    private val repository: RitiRepository,
    private val updateManager: UpdateManager,
    private val checkForUpdates: () -> Unit,
    private val store: GardenStore,
    private val tabName: MutableState<String>,
    private val session: State<Session>,
    private val updateState: State<UpdateState>,
) {
    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        target: ScreenTarget,
    ) {
        // When top is non-null, the overlay route decides the key, but tab is still passed to the
        // content.
        val top = target.top
        val tab = target.tab
        // Each overlay or tab keeps its own saved state under a distinct key.
        val key = top?.let { overlayKey(it.route) } ?: "tab/${tab.name}"
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Moving to another key swaps in that key's saved state; coming back to an earlier key
            // restores it while the holder lives.
            screens.SaveableStateProvider(key) {
                // The content object is built from these values and then invoked at once with ().
                SignedInAppOverlayContent(
                    top,
                    diaryMissing,
                    stack,
                    screens,
                    stackText,
                    repository,
                    updateManager,
                    checkForUpdates,
                    store,
                    tab,
                    tabName,
                    session,
                    updateState,
                )()
            }
        }
    }
}
