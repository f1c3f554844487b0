/*
 * Builds a click callback that reads the photo's event_id only when invoked.
 */
package com.calrenia.app.ui

import org.json.JSONObject

internal fun openPhotoEntry(
    openEntry: (String) -> Unit,
    photo: JSONObject,
): () -> Unit = { openEntry(photo.str("event_id")) }
