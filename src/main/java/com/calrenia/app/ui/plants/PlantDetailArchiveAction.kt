/*
 * Sends one archive-or-restore request for a subject through the gateway and reports the outcome
 * through shared Compose state. Success bumps retry and then refreshes the store. Failure stores a
 * message in error.
 */
package com.calrenia.app.ui.plants

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.calrenia.app.data.GardenStore
import com.calrenia.app.data.Gateway
import com.calrenia.app.ui.jsonOf
import com.calrenia.app.ui.messageOr

import kotlin.coroutines.cancellation.CancellationException

internal class PlantDetailArchiveAction(
    private val gateway: Gateway,
    private val id: String,
    private val restoring: Boolean,
    private val store: GardenStore,
    private val noun: String,
    private val retry: MutableIntState,
    private val error: MutableState<String?>,
) {

    /**
     * Archives or restores the subject, then bumps the retry counter and refreshes the store.
     */
    suspend operator fun invoke() {
        try {
            // archive is the inverse of restoring, so restoring = true sends archive = false.
            gateway.call(
                "subject/update",
                jsonOf("id" to id, "archive" to restoring.not())
            )
            retry.intValue += 1
            store.refresh()
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming an error message.
            throw e
        } catch (e: Exception) {
            error.value = messageOr(e, "Could not update this $noun.")
        }
    }
}
