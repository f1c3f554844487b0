package com.calrenia.app.ui.grow.cameras

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** Decodes the JPEG bytes of one camera still. */
internal fun decodeCameraBitmap(bytes: ByteArray): Bitmap = decodeJpeg(bytes)

/** Decodes JPEG (or any format BitmapFactory reads) bytes; throws when they are not an image. */
internal fun decodeJpeg(bytes: ByteArray): Bitmap =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        ?: throw IllegalArgumentException("Camera picture could not be decoded (${bytes.size} bytes).")
