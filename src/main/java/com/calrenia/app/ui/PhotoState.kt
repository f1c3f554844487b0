package com.calrenia.app.ui

/**
 * Where one picked photo is in the upload pipeline.
 */
internal enum class PhotoState { Preparing, Ready, Uploading, Uploaded, Failed }
