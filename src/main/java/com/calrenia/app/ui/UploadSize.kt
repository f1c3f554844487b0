package com.calrenia.app.ui

/** Pixel dimensions of a photo as it will be uploaded. */
data class UploadSize(val width: Int, val height: Int)
