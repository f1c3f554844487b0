package com.calrenia.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * One picked photo with its observable rendering, upload state and error.
 */
internal class PendingPhoto(val uri: String, uploaded: Boolean) {
    var picked by mutableStateOf<PickedPhoto?>(null)
    /**
     * An already uploaded photo starts as Uploaded. Any other photo starts at Preparing.
     */
    var state by mutableStateOf(if (uploaded) PhotoState.Uploaded else PhotoState.Preparing)
    var error by mutableStateOf<String?>(null)
}
