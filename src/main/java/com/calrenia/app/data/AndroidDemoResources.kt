/*
 * Supplies demo data on Android. Entity JSON is read from the app's bundled assets, and each
 * camera frame is drawn on a fresh 640x360 bitmap showing the caption above a fixed label, then
 * returned as JPEG bytes.
 */
package com.calrenia.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.ByteArrayOutputStream

internal class AndroidDemoResources(private val context: Context) : DemoResources {
    override fun entitiesJson(): String = context.assets.open("demo/entities.json").bufferedReader().use { it.readText() }

    override fun cameraFrame(caption: String): ByteArray {
        // RGB_565 has no alpha channel, and JPEG cannot store alpha either.
        val bitmap = Bitmap.createBitmap(640, 360, Bitmap.Config.RGB_565)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(16, 11, 10))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 4f
        paint.color = Color.rgb(86, 75, 71)
        canvas.drawRect(12f, 12f, 640f - 12f, 360f - 12f, paint)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        textPaint.color = Color.rgb(191, 178, 172)
        textPaint.textSize = 28f
        textPaint.textAlign = Paint.Align.CENTER
        // The caption is centred at x 320 and sits 8 px above the vertical middle; the smaller
        // label below is drawn 28 px under the middle.
        canvas.drawText(caption, 320f, 180f - 8f, textPaint)
        textPaint.textSize = 20f
        textPaint.color = Color.rgb(131, 119, 113)
        canvas.drawText("Demo camera", 320f, 180f + 28f, textPaint)
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
        // Recycling happens only after compress has written every byte into out, so the returned
        // array stays valid.
        bitmap.recycle()
        return out.toByteArray()
    }
}
