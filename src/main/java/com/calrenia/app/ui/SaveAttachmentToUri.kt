/*
 * Downloads an attachment's media at the size held in saveSize into a chosen content URI, and
 * returns downloadTo's Long result.
 */
package com.calrenia.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.calrenia.app.data.Gateway

suspend fun saveAttachmentToUri(context: Context, uri: Uri, gateway: Gateway, id: String, saveSize: MutableState<String>): Long {
  // If the resolver returns a null stream, this throws an exception carrying a user-facing
  // message.
  val output = context.contentResolver.openOutputStream(uri) ?: throw IllegalStateException("Could not write to your chosen location.")
  return output.use {
    gateway.downloadTo("/api/grow_diary/media/" + id + "?size=" + saveSize.value, it)
  }
}
