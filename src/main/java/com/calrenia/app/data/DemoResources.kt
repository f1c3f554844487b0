/*
 * Supplies demo data: an entities JSON string and camera frame bytes built from a caption, which
 * can be decoded to a bitmap. The companion factories return either an assets-backed or a
 * classpath-backed implementation.
 */
package com.calrenia.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.IOException

interface DemoResources {
    @Throws(IOException::class)
    fun entitiesJson(): String

    fun cameraFrame(caption: String): ByteArray

    /** Decodes a [cameraFrame] into a bitmap, or null if decoding fails. */
    fun decodeFrame(bytes: ByteArray): Bitmap? =
        runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull()

    companion object {
        // Passes the application context, so the given activity context isn't retained.
        fun assets(context: Context): DemoResources = AndroidDemoResources(context.applicationContext)

        fun classpath(): DemoResources = ClasspathDemoResources()
    }
}
