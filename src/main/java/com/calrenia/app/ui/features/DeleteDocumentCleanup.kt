package com.calrenia.app.ui.features

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract

/** Deletes the target document, reporting failure as a [Result] instead of throwing. */
internal suspend fun deleteDocumentCleanup(context: Context, uri: Uri): Result<Boolean> =
    runCatching { DocumentsContract.deleteDocument(context.contentResolver, uri) }
