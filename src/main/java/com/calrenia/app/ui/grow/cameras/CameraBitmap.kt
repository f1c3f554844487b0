package com.calrenia.app.ui.grow.cameras

import android.graphics.Bitmap

/** Decodes the JPEG bytes of one camera still. */
internal fun decodeCameraBitmap(bytes: ByteArray): Bitmap = decodeJpeg(bytes)
