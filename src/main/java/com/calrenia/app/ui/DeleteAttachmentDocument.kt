/*
 * Deletes the document at uri, wrapping any thrown exception in a failed Result.
 */
package com.calrenia.app.ui

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract

fun deleteAttachmentDocument(context: Context, uri: Uri): Result<Boolean> = runCatching {
  DocumentsContract.deleteDocument(context.contentResolver, uri)
}
