package com.calrenia.app.ui

import android.net.Uri
import java.io.File

/** A photo chosen from the device, with optional resolved bytes. */
internal class PickedPhoto(
    val name: String,
    val mime: String,
    val size: Long?,
    val uri: Uri,
    val bytes: ByteArray? = null,
    val isPhoto: Boolean = true,
    /** Optional file backing this photo. */
    val file: File? = null,
)
