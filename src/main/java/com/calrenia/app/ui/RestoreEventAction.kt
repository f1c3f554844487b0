/*
 * Launches a coroutine asking the gateway to restore the event by its id, then bumps the local
 * revision on success or stores a message on failure.
 */
package com.calrenia.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.calrenia.app.data.Gateway

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class RestoreEventAction(
    private val scope: CoroutineScope,
    private val gateway: Gateway,
    private val event: JSONObject,
    private val localRevision: MutableIntState,
    private val modeError: MutableState<String?>
) : Function0<Unit> {
  override fun invoke() {
    scope.launch {
          try {
            gateway.call("event/restore", jsonOf("id" to event.str("id")))
            localRevision.intValue = localRevision.intValue + 1
          } catch (error: CancellationException) {
            // Rethrown so cancellation ends the coroutine instead of showing as a restore error.
            throw error
          } catch (error: Exception) {
            modeError.value = messageOr(error, "Could not restore this entry.")
          }
        }
  }
}
