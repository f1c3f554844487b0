/*
 * Writes an attachment to a user-chosen document on the IO dispatcher and reports the outcome
 * through the message state. The saving flag is cleared in the finally block. A failed or
 * cancelled save deletes the target document.
 */
package com.calrenia.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.calrenia.app.data.Gateway
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun saveAttachment(
    context: Context,
    uri: Uri,
    gateway: Gateway,
    id: String,
    saveSize: MutableState<String>,
    message: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    var saved = false
    try {
        withContext(Dispatchers.IO) { saveAttachmentToUri(context, uri, gateway, id, saveSize) }
        saved = true
        message.value = "Saved to your chosen location."
    } catch (error: CancellationException) {
        // Rethrown so that cancellation propagates; the finally block still removes the partial
        // document.
        throw error
    } catch (error: Exception) {
        message.value = messageOr(error, "Could not save this attachment.")
    } finally {
        // Remove the partly written target when the save did not complete.
        if (!saved) {
            // NonCancellable lets this cleanup run even after the coroutine has been cancelled.
            withContext(NonCancellable + Dispatchers.IO) { deleteAttachmentDocument(context, uri) }
        }
        saving.value = false
    }
}
