/*
 * Fetches an attachment into a document on the IO dispatcher while the downloading flag is set. If
 * the fetch fails, the document is deleted. Ordinary exceptions are reported through
 * state.setError and end the call. Cancellation and other throwables are rethrown after cleanup.
 */
package com.calrenia.app.ui.features

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.calrenia.app.data.Gateway
import com.calrenia.app.ui.plainError

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun downloadAttachment(
    state: AssistantState,
    downloading: MutableState<Boolean>,
    attachmentId: String,
    context: Context,
    uri: Uri,
    gateway: Gateway,
) {
    downloading.value = true
    try {
        withContext(Dispatchers.IO) {
            fetchAttachment(attachmentId, context, uri, gateway)
        }
    } catch (caught: CancellationException) {
        // CancellationException extends Exception, so catching it first keeps cancellation from
        // being reported as an error and swallowed by the next branch.
        withContext(NonCancellable + Dispatchers.IO) { deleteDocumentCleanup(context, uri) }
        downloading.value = false
        throw caught
    } catch (error: Exception) {
        try {
            // If setError itself throws, the document is still deleted and that failure propagates
            // instead.
            state.setError(error.plainError("Could not download the file."))
        } catch (failure: Throwable) {
            withContext(NonCancellable + Dispatchers.IO) { deleteDocumentCleanup(context, uri) }
            downloading.value = false
            throw failure
        }
        // Remove the partially written document; NonCancellable lets the
        // cleanup finish even if the surrounding scope is being cancelled.
        withContext(NonCancellable + Dispatchers.IO) { deleteDocumentCleanup(context, uri) }
        downloading.value = false
        return
    } catch (error: Throwable) {
        // Errors that aren't Exceptions are not shown to the user. The document is deleted and the
        // error is rethrown.
        withContext(NonCancellable + Dispatchers.IO) { deleteDocumentCleanup(context, uri) }
        downloading.value = false
        throw error
    }
    // Reached only when the fetch completes, so the document is kept.
    downloading.value = false
}
