package com.calrenia.app.ui.features

/** How a photo is handled for upload. */
enum class PhotoUpload { AS_IS, SCALE, REFUSE }
