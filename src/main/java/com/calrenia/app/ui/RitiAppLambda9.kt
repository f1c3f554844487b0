package com.calrenia.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.calrenia.app.data.GardenStore
import com.calrenia.app.data.RitiRepository
import com.calrenia.app.data.Session

/** Restart lambda that re-invokes the RitiApp content with the captured arguments. */
class RitiAppLambda9(
    val tab: MainTab,
    val session: Session,
    val repository: RitiRepository,
    val store: GardenStore,
    val slotContent: @Composable () -> Unit,
    val bannerContent: @Composable () -> Unit,
    val onOpen: () -> Unit,
    val onClose: () -> Unit,
    val onSelect: (MainTab) -> Unit,
    val onSwitch: (MainTab) -> Unit,
    val changed: Int,
)  : Function2<Composer, Int, Unit> {
    /**
     * p1 is the composer for this run and p2 is passed next to the captured changed flags,
     * matching the parameter order of ritiAppContent.
     */
    override fun invoke(
        p1: Composer,
        p2: Int
    ) {
        // Every captured value is forwarded unchanged, so each rerun gets the same tab, session,
        // store, slots and callbacks.
        ritiAppContent(
            tab,
            session,
            repository,
            store,
            slotContent,
            bannerContent,
            onOpen,
            onClose,
            onSelect,
            onSwitch,
            changed,
            p1,
            p2,
        )
    }
}
