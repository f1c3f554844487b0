/*
 * Renders one chat message in a lazy list. It reads the message object and the shared downloading
 * flag, builds the save, open-job and retry callbacks, and hands them with the gateway to
 * AssistantMessage. Each callback is remembered against the states or launcher it captures, so it
 * is rebuilt only when those objects change.
 */
package com.calrenia.app.ui.features

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calrenia.app.data.Gateway
import org.json.JSONObject

class AssistantMessageItem(
    private val items: List<Any?>,
    private val gateway: Gateway,
    private val downloadAttachmentIdState: MutableState<Any?>,
    private val saveFile: ManagedActivityResultLauncher<Any?, Any?>,
    private val operatorJobState: MutableState<Any?>,
    private val state: AssistantState,
    private val downloadingState: MutableState<Any?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val message = items[index] as JSONObject
        // The state must hold a Boolean; any other value, null included, makes this cast throw.
        val downloading = downloadingState.value as Boolean
        val save =
            remember(downloadAttachmentIdState, saveFile) {
                saveAttachmentAction(saveFile, downloadAttachmentIdState)
            }
        val openJob =
            remember(operatorJobState) {
                operatorJobAction(operatorJobState)
            }
        val retry =
            remember(state) {
                retryAction(state)
            }
        AssistantMessage(
            gateway,
            message,
            downloading,
            save,
            openJob,
            retry,
        )
    }
}
