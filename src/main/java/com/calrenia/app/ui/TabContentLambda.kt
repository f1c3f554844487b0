/*
 * Holds every argument of TabContent as a public property, so that a tab's content can be handed
 * around and run again as a plain composable function. Each invocation calls TabContent with the
 * same stored values.
 */
package com.calrenia.app.ui

import androidx.compose.runtime.Composable
import com.calrenia.app.data.GardenStore
import com.calrenia.app.data.RitiRepository
import com.calrenia.app.data.Session

/** Restart lambda that re-invokes the tab content (TabContent) with the captured arguments. */
class TabContentLambda(
    val tab: MainTab,
    val session: Session,
    val repository: RitiRepository,
    val store: GardenStore,
    val overlayContent: @Composable () -> Unit,
    val onClimateHistory: (String, String) -> Unit,
    val onSettings: () -> Unit,
    val onGrow: () -> Unit,
    val onPlant: (String) -> Unit,
    val onNewEntry: (String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The arguments are passed by position, so their order must match TabContent's parameter
        // list.
        TabContent(
            tab,
            session,
            repository,
            store,
            overlayContent,
            onClimateHistory,
            onSettings,
            onGrow,
            onPlant,
            onNewEntry,
        )
    }
}
