package com.calrenia.app.ui.grow

import com.calrenia.app.data.Gateway
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Launches the mode change first, then one coroutine per staged entity; the fan's auto
 *  entity is never submitted from the batch. */
internal suspend fun CoroutineScope.applyChangesBatch(
    modeChange: Pair<String, PendingChange>?,
    batch: List<Pair<String, PendingChange>>,
    modeDone: CompletableDeferred<Boolean>,
    store: PendingStore,
    fanAuto: String,
    gateway: Gateway,
) {
    // The mode's own entity equals m.first, so the short-circuit skips the await and the mode
    // change never waits on its own result.
    suspend fun submit(entity: String, change: PendingChange) {
        // Every entity other than the mode waits for the mode's result; a failed mode
        // leaves it blocked instead of sending it.
        modeChange?.let { m ->
            if (entity != m.first && !modeDone.await()) {
                // Value and serial are kept; only phase and error change, and the change is never
                // sent.
                store.stage(entity, change.copy(
                    phase = ChangePhase.Blocked,
                    error = "Blocked: mode change failed"))
                return
            }
        }
        store.submitChange(entity, change, gateway)
    }

    if (modeChange != null) {
        launch { submit(modeChange.first, modeChange.second) }
    }
    // One coroutine per entity, so each call settles independently.
    for ((entity, change) in batch.filter { it.first != fanAuto }) {
        launch { submit(entity, change) }
    }
}
