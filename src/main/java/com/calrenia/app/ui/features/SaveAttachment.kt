package com.calrenia.app.ui.features

import android.content.Context
import android.net.Uri
import com.calrenia.app.data.Gateway

internal suspend fun fetchAttachment(
    attachmentId: String,
    context: Context,
    uri: Uri,
    gateway: Gateway,
): Long {
    // The id is put into the request path, so it must not add path segments or a query.
    if (attachmentId.contains('/') || attachmentId.contains('?')) {
        throw IllegalArgumentException("The attachment address is invalid.")
    }
    // A null stream from the resolver is reported as IllegalStateException; use closes the stream
    // even when the download throws.
    return context.contentResolver.openOutputStream(uri)?.use { destination ->
        gateway.downloadTo(
            "/api/grow_diary/media/$attachmentId?size=archive",
            destination,
        )
    } ?: throw IllegalStateException("The destination could not be opened.")
}
