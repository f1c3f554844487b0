/*
 * Shared helpers for screens: JSON accessors that turn missing or wrongly typed values into
 * defaults, a photo pipeline that prepares a picture for upload, reusable Compose building blocks,
 * and canvas drawings. The photo path starts in scalePhotoForUpload. It reads the EXIF
 * orientation, decodes the image with a power-of-two sample sized by uploadSampleSize and
 * uploadDecodeBudget, and retries once through decodeWithMemoryRetry. It then sizes the result
 * with downscaleForUpload, rotates it onto a white bitmap, and writes JPEGs at falling quality
 * until one fits the byte limit. SurfaceCard is the container that EmptyState, ErrorCard and
 * SkeletonCards draw inside.
 */
package com.calrenia.app.ui

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Spa
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.exifinterface.media.ExifInterface
import coil.ImageLoader
import com.calrenia.app.core.net.UploadLimits
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.safeServerLink
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgShapes
import com.calrenia.app.ui.theme.RgType
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * JPEG qualities tried in this order, highest first; scalePhotoForUpload keeps the first one whose
 * file fits the limit and gives up after the last.
 */
private val uploadQualities = listOf(92, 85, 75, 60)
private const val PHOTO_OUT_OF_MEMORY =
    "There is not enough memory to scale this photo. Choose a smaller photo."

/**
 * org.json's isNull is true for a missing key as well as an explicit null, so both give the
 * fallback; optString turns non-string values into text, so a number 5 comes back as "5".
 */
fun JSONObject.str(key: String, fallback: String = ""): String = if (isNull(key)) fallback else optString(key, fallback)
/**
 * A missing key or a value of another type both yield a fresh empty array, so callers can iterate
 * without null checks.
 */
fun JSONObject.arr(key: String): JSONArray = optJSONArray(key) ?: JSONArray()
fun JSONObject.obj(key: String): JSONObject = optJSONObject(key) ?: JSONObject()
/**
 * Entries that are not objects are dropped, so the result can be shorter than length().
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
/**
 * Kotlin nulls become JSONObject.NULL because org.json's put with null removes the key; this way
 * the key is kept and serialises as null.
 */
fun jsonOf(vararg fields: Pair<String, Any?>): JSONObject {
    val obj = JSONObject()
    fields.forEach { (key, value) -> obj.put(key, value ?: JSONObject.NULL) }
    return obj
}
fun prettyTime(ts: Long): String = RgFormat.dateTime(ts)

/**
 * Any receiver that is not a JSONArray gives an empty list rather than an exception.
 */
fun Any.asObjects(): List<JSONObject> = (this as? JSONArray)?.objects().orEmpty()
fun Any.asObject(): JSONObject = this as? JSONObject ?: JSONObject()

/**
 * Returns false when safeServerLink rejects the link or when startActivity throws, for example
 * when no app can open it. NEW_TASK is added because the context need not be an Activity.
 */
fun safeBrowser(context: Context, base: String, path: String): Boolean {
    return runCatching {
        // runCatching is inline, so this return leaves safeBrowser itself with false.
        val link = safeServerLink(base, path) ?: return false
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    }.getOrDefault(false)
}

/**
 * When a gateway is given, PrivateImages.watch runs in an effect keyed on that gateway and
 * restarts if it changes. The loader itself is remembered per application context, so
 * recompositions reuse one instance.
 */
@Composable
fun rememberPrivateImageLoader(gateway: Gateway? = null): ImageLoader {
    val context = LocalContext.current
    gateway?.let { watched -> LaunchedEffect(watched) { PrivateImages.watch(context, watched) } }
    return remember(context.applicationContext) { PrivateImages.get(context) }
}

@Composable
fun PrivateMediaGuard(gateway: Gateway) {
    val context = LocalContext.current
    LaunchedEffect(gateway) { PrivateImages.watch(context, gateway) }
}

/**
 * Returns a size within maxPixels that keeps the aspect ratio and never enlarges. Example with
 * maxPixels 3,000,000 and 4000x3000: scale is sqrt(3,000,000/12,000,000) = 0.5, the long edge
 * becomes 2000 and shortFor(2000) = round(3000*2000/4000) = 1500. Since 2000*1500 = 3,000,000
 * fits, the result is 2000x1500; a portrait input is swapped back at the end.
 */
fun downscaleForUpload(
    width: Int,
    height: Int,
    maxPixels: Long = UploadLimits.PHOTO_MAX_PIXELS,
): UploadSize {
    // Zero or negative sizes fail with IllegalArgumentException before any division.
    require(width > 0 && height > 0 && maxPixels > 0) { "Invalid photo size." }
    val pixels = width.toLong() * height.toLong()
    // An image already within budget is returned at its own size.
    if (pixels <= maxPixels) return UploadSize(width, height)

    // A square image counts as landscape; both branches give the same result then.
    val landscape = width >= height
    val longEdge = if (landscape) width else height
    val shortEdge = if (landscape) height else width
    val scale = kotlin.math.sqrt(maxPixels.toDouble() / (width.toDouble() * height.toDouble()))

    // Short edge that keeps the aspect ratio for a given long edge.
    fun shortFor(long: Int) =
        Math.round(shortEdge.toDouble() * long.toDouble() / longEdge).toInt()
            .coerceIn(1, shortEdge)

    // Flooring and the lower bound of 1 keep the edge positive; shortFor also clamps the short
    // edge to at least 1 pixel.
    var scaledLong = kotlin.math.floor(longEdge.toDouble() * scale)
        .toInt()
        .coerceAtLeast(1)
    // Rounding can still overshoot the budget; shrink until it fits.
    while (scaledLong > 1 &&
        scaledLong.toLong() * shortFor(scaledLong).toLong() > maxPixels
    ) {
        scaledLong -= 1
    }

    val scaledShort = shortFor(scaledLong)
    // Puts the long edge back on the axis it came from.
    return if (landscape) UploadSize(scaledLong, scaledShort) else UploadSize(scaledShort, scaledLong)
}

/**
 * Pixel budget for the sampled decode on devices with at least 256 MB memory class.
 */
const val DECODE_PIXELS = 64_000_000L
const val LOW_MEMORY_DECODE_PIXELS = 32_000_000L

/**
 * Doubles the sample until the sampled size, using integer division like the decoder, fits the
 * budget, so the result is always a power of two. Example: 12000x8000 is 96M pixels, over 64M; at
 * sample 2 it is 6000*4000 = 24M, so 2 is returned.
 */
fun uploadSampleSize(
    width: Int,
    height: Int,
    budgetPixels: Long = DECODE_PIXELS,
): Int {
    var sample = 1
    while (width.toLong() / sample * (height.toLong() / sample) > budgetPixels) sample *= 2
    return sample
}

/**
 * Devices reporting under 256 MB get half the budget; scalePhotoForUpload passes 0 when the memory
 * class is unavailable, which also picks the low budget.
 */
fun uploadDecodeBudget(memoryClassMb: Int): Long =
    if (memoryClassMb < 256) LOW_MEMORY_DECODE_PIXELS else DECODE_PIXELS

/**
 * Only OutOfMemoryError triggers the retry, at twice the sample. A second failure becomes
 * IllegalArgumentException with the user-facing message. Other exceptions from decode pass through
 * unchanged.
 */
fun <T> decodeWithMemoryRetry(
    sample: Int,
    decode: (Int) -> T,
): T = try {
    decode(sample)
} catch (e: OutOfMemoryError) {
    // One retry at half the resolution before giving up.
    try {
        decode(sample * 2)
    } catch (retryError: OutOfMemoryError) {
        throw IllegalArgumentException(PHOTO_OUT_OF_MEMORY)
    }
}

/**
 * width and height are the source size supplied by the caller and only choose the sample size;
 * limit is the maximum file size in bytes. checkpoint runs between stages so a caller can abort by
 * throwing. The finally blocks and the catch below still recycle bitmaps and delete the temporary
 * file on that path.
 */
fun scalePhotoForUpload(
    context: Context,
    uri: Uri,
    width: Int,
    height: Int,
    limit: Long,
    target: File,
    checkpoint: () -> Unit = {},
): File {
    checkpoint()
    val resolver = context.contentResolver
    // Orientation is read from its own stream before decoding; an unreadable stream or missing tag
    // counts as normal orientation.
    val orientation = runCatching {
        resolver.openInputStream(uri)?.use { input ->
            ExifInterface(input).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }
    }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
    checkpoint()
    val memoryClassMb = runCatching {
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.memoryClass
    }.getOrNull() ?: 0
    // A null stream or a null decode result both reach error(), which throws
    // IllegalStateException.
    val decoded = decodeWithMemoryRetry(
        uploadSampleSize(
            width,
            height,
            uploadDecodeBudget(memoryClassMb),
        ),
    ) { sample ->
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: error("Unable to read this photo.")
    }
    // The finally block recycles the decoded bitmap whether orientation and drawing succeed or
    // throw.
    val oriented = try {
        checkpoint()
        // Sized from the decoded bitmap rather than width/height, because sampling has already
        // shrunk it. This target shadows the File parameter only inside this block.
        val target = downscaleForUpload(decoded.width, decoded.height)
        val matrix = Matrix().apply {
            // Scaling is applied first, so the orientation steps below act on the output-sized
            // image.
            postScale(
                target.width.toFloat() / decoded.width,
                target.height.toFloat() / decoded.height,
            )
        }
        // Apply the EXIF orientation; quarter turns swap the output dimensions.
        val transposed = when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                matrix.postScale(-1f, 1f)
                false
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                matrix.postRotate(180f)
                false
            }
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                matrix.postScale(1f, -1f)
                false
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                // Transpose is a quarter turn followed by a horizontal mirror.
                matrix.postRotate(90f)
                matrix.postScale(-1f, 1f)
                true
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                matrix.postRotate(90f)
                true
            }
            // Transverse is the opposite quarter turn followed by a horizontal mirror.
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.postRotate(-90f)
                matrix.postScale(-1f, 1f)
                true
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                matrix.postRotate(-90f)
                true
            }
            else -> false
        }
        // Rotation and mirroring happen about the origin, so the image can land at negative
        // coordinates. For a 2000x1500 target turned 90 degrees, the mapped bounds start at left
        // -1500, so the translate below shifts it 1500 right into view.
        val mapped = RectF(0f, 0f, decoded.width.toFloat(), decoded.height.toFloat())
        matrix.mapRect(mapped)
        matrix.postTranslate(-mapped.left, -mapped.top)
        // Quarter-turn orientations swap width and height of the canvas.
        val outputWidth = if (transposed) target.height else target.width
        val outputHeight = if (transposed) target.width else target.height
        val bitmap = try {
            Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            throw IllegalArgumentException(PHOTO_OUT_OF_MEMORY)
        }
        android.graphics.Canvas(bitmap).apply {
            // JPEG has no alpha, so any uncovered or transparent area is filled with white instead
            // of being left undefined.
            drawColor(android.graphics.Color.WHITE)
            // Bitmap filtering gives smoother results when the matrix shrinks the image.
            drawBitmap(decoded, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        }
        bitmap
    } finally {
        decoded.recycle()
    }

    // Kept outside the try so the catch blocks can delete a half-written file.
    var temporary: File? = null
    return try {
        checkpoint()
        val parent = target.parentFile ?: error("Could not scale this photo.")
        parent.mkdirs()
        // The temporary file sits in the target's own directory, so the final renameTo is a move
        // within one folder.
        temporary = File.createTempFile(
            target.nameWithoutExtension + ".",
            ".tmp",
            parent,
        )
        val finishedTemporary = temporary!!
        // Lower the JPEG quality step by step until the file fits the limit.
        for (quality in uploadQualities) {
            checkpoint()
            // Each quality rewrites the same temporary file from the start.
            finishedTemporary.outputStream().buffered().use { output ->
                if (!oriented.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                    error("Could not scale this photo.")
                }
            }
            // An empty file is treated as a failure even when the limit is large; with a limit of
            // 500,000, a 480,000-byte file is accepted and a 520,000-byte one moves on to the next
            // quality.
            if (finishedTemporary.length() in 1..limit) {
                checkpoint()
                // If renameTo fails, for example because the target already exists, the target is
                // deleted and the rename is tried once more.
                if (!finishedTemporary.renameTo(target)) {
                    target.delete()
                    if (!finishedTemporary.renameTo(target)) error("Could not scale this photo.")
                }
                // After a successful rename the temporary file is the target, so nothing is
                // deleted here; the finally block still recycles the bitmap.
                return target
            }
        }
        // Reached when even the last quality in uploadQualities is too big. This exception passes
        // through the Throwable catch below, so the temporary file is removed.
        throw IllegalArgumentException(
            "This photo is too large to upload, even after scaling. Choose a smaller photo.",
        )
    } catch (e: OutOfMemoryError) {
        temporary?.delete()
        throw IllegalArgumentException(PHOTO_OUT_OF_MEMORY)
    } catch (error: Throwable) {
        temporary?.delete()
        throw error
    } finally {
        // The oriented bitmap is recycled on every path; only the written file outlives this call.
        oriented.recycle()
    }
}

/**
 * imePadding comes before verticalScroll so the keyboard shrinks the scroll viewport. The paddings
 * after it pad the scrolled content, so the 28dp bottom gap scrolls into view instead of staying
 * fixed.
 */
@Composable
fun ScreenColumn(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
            .padding(top = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        content = content,
    )
}

/**
 * The back button appears only when onBack is given. The weighted column takes the remaining
 * width, so the trailing slot always sits at the right edge.
 */
@Composable
fun PageHeader(
    title: String,
    subtitle: String = "",
    onBack: (() -> Unit)? = null,
    trailing: @Composable (() -> Unit)? = null,
) {
    FollowDeviceClock()
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            IconButton(onClick = onBack, modifier = Modifier.padding(end = 4.dp)) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Go back", tint = RgColors.ink)
            }
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.headlineLarge, color = ink)
            // A blank subtitle is omitted rather than leaving an empty 4dp gap.
            if (subtitle.isNotBlank()) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = muted,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
        trailing?.invoke()
    }
}

/**
 * The title is weighted so a long title wraps and the action button stays visible at the end.
 */
@Composable
fun SectionTitle(
    title: String,
    actionText: String? = null,
    onAction: () -> Unit = {},
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge, color = ink, modifier = Modifier.weight(1f))
        if (actionText != null) {
            TextButton(
                onClick = onAction,
                colors = ButtonDefaults.textButtonColors(contentColor = forest),
            ) { Text(actionText, style = RgType.uiButton) }
        }
    }
}

/**
 * One interaction source feeds both the click handling and the pressed state, so the 0.98 press
 * scale follows real touches. The scale is applied only when the card is clickable.
 */
@Composable
fun SurfaceCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RgShapes.lg
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed && onClick != null) 0.98f else 1f,
        animationSpec = tween(durationMillis = 150),
        label = "card-press",
    )
    // graphicsLayer comes before clip and border so the whole card, outline included, scales
    // together. The padding is applied last so the padded area is also tappable.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(shape)
            .background(surfaceColor)
            .border(1.dp, RgColors.hairline, shape)
            .then(
                if (onClick != null) Modifier.clickable(
                    interactionSource = source,
                    indication = LocalIndication.current,
                    onClick = onClick,
                ) else Modifier,
            )
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

@Composable
fun SmallLabel(text: String) {
    // Uppercases with the device locale, so the result can differ by language.
    Text(text.uppercase(Locale.getDefault()), style = RgType.monoLabel)
}

@Composable
fun StatusPill(text: String, tone: Color = statusTone(text)) {
    Text(
        text.uppercase(Locale.getDefault()),
        style = RgType.monoPill,
        color = tone,
        maxLines = 1,
        modifier = Modifier
            .clip(RgShapes.pill)
            .background(tone.copy(alpha = 0.14f))
            .border(1.dp, tone.copy(alpha = 0.14f), RgShapes.pill)
            .padding(horizontal = 9.dp, vertical = 4.dp),
    )
}

/**
 * Shows an icon in a circle, a title and an optional description inside a SurfaceCard; a blank
 * description is left out.
 */
@Composable
fun EmptyState(
    title: String,
    description: String,
    icon: ImageVector = Icons.Outlined.Spa,
) {
    SurfaceCard {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(58.dp)
                    .clip(CircleShape)
                    .background(sage)
                    .border(1.dp, RgColors.hairline, CircleShape),
                contentAlignment = Alignment.Center,
            ) { Icon(imageVector = icon, contentDescription = null, tint = forest, modifier = Modifier.size(28.dp)) }
            Spacer(Modifier.height(2.dp))
            Text(title, style = MaterialTheme.typography.titleMedium, color = ink)
            if (description.isNotBlank()) {
                Text(description, style = MaterialTheme.typography.bodyMedium, color = muted, textAlign = TextAlign.Center)
            }
        }
    }
}

@Composable
fun ErrorCard(message: String, onRetry: (() -> Unit)? = null) {
    SurfaceCard {
        // First line is the headline, the rest is shown as detail.
        val headline = message.substringBefore('\n')
        val detail = message.substringAfter('\n', "").trim()
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Icon(Icons.Outlined.ErrorOutline, contentDescription = null, tint = errorAccent)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(headline, style = MaterialTheme.typography.bodyMedium, color = errorAccent)
                if (detail.isNotEmpty()) {
                    Text(detail, style = MaterialTheme.typography.bodySmall, color = muted)
                }
            }
        }
        // A Retry button appears only when onRetry is given.
        if (onRetry != null) {
            TextButton(
                onClick = onRetry,
                colors = ButtonDefaults.textButtonColors(contentColor = forest),
            ) { Text("Retry") }
        }
    }
}

@Composable
fun SkeletonCards(count: Int = 3) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = "Loading" },
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        repeat(count) { index ->
            SurfaceCard {
                Box(modifier = Modifier.fillMaxWidth(0.28f).height(14.dp).clip(RgShapes.pill).background(RgColors.hairlineStrong))
                Box(
                    modifier = Modifier
                        .fillMaxWidth(if (index % 2 == 0) 0.72f else 0.58f)
                        .height(16.dp)
                        .clip(RgShapes.pill)
                        .background(RgColors.hairlineStrong),
                )
                Box(modifier = Modifier.fillMaxWidth(0.9f).height(12.dp).clip(RgShapes.pill).background(RgColors.hairline))
            }
        }
    }
}

@Composable
fun LoadingCard() {
    Box(modifier = Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = forest,
            strokeWidth = 2.dp,
            trackColor = RgColors.hairlineStrong,
        )
    }
}

@Composable
fun MiniMetric(label: String, value: String, unit: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SmallLabel(label)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, style = RgType.monoValue24, color = ink)
            if (unit.isNotBlank()) {
                Text(unit, style = RgType.monoSmall, modifier = Modifier.padding(start = 3.dp, bottom = 3.dp))
            }
        }
    }
}

@Composable
fun PlantArt(modifier: Modifier = Modifier, variant: Int = 0) {
    Canvas(
        modifier = modifier.semantics { contentDescription = "Botanical illustration" },
    ) {
        val w = size.width
        val h = size.height
        drawOval(color = Color(0xFF0C0908).copy(alpha = 0.45f), topLeft = Offset(w * 0.12f, h * 0.82f), size = Size(w * 0.8f, h * 0.12f))
        val stem = Path().apply {
            moveTo(w * 0.5f, h * 0.72f)
            cubicTo(w * 0.53f, h * 0.48f, w * 0.45f, h * 0.3f, w * 0.54f, h * 0.09f)
        }
        drawPath(stem, Color(0xFF94B78F), style = Stroke(width = w * 0.018f))
        // Leaf from a base point (fractions of the canvas) towards its tip offset, with a midrib line.
        fun leaf(xFraction: Float, yFraction: Float, dxFraction: Float, dyFraction: Float, color: Color) {
            val path = Path().apply {
                moveTo(w * xFraction, h * yFraction)
                cubicTo(w * (xFraction + dxFraction * 0.15f), h * (yFraction + dyFraction * 0.75f), w * (xFraction + dxFraction * 0.7f), h * (yFraction + dyFraction * 1.2f), w * (xFraction + dxFraction), h * (yFraction + dyFraction))
                cubicTo(w * (xFraction + dxFraction * 0.93f), h * (yFraction + dyFraction * 0.22f), w * (xFraction + dxFraction * 0.25f), h * (yFraction + dyFraction * 0.04f), w * xFraction, h * yFraction)
                close()
            }
            drawPath(path, color)
            drawLine(
                lerp(color, botanicalGreen, 0.35f),
                start = Offset(w * xFraction, h * yFraction),
                end = Offset(w * (xFraction + dxFraction * 0.82f), h * (yFraction + dyFraction * 0.79f)),
                strokeWidth = w * 0.006f,
            )
        }
        // Base points climb the stem while the leaves alternate left and right through the sign of
        // dxFraction.
        leaf(0.5f, 0.62f, -0.34f, -0.15f, Color(0xFF709966))
        leaf(0.51f, 0.57f, 0.36f, -0.23f, Color(0xFFA1C58D))
        leaf(0.5f, 0.45f, -0.31f, -0.24f, Color(0xFF8AB47F))
        leaf(0.5f, 0.34f, 0.31f, -0.2f, Color(0xFF5B8D67))
        leaf(0.5f, 0.25f, -0.19f, -0.18f, Color(0xFF87AE77))
        leaf(0.53f, 0.17f, 0.12f, -0.14f, Color(0xFFB5D59A))
        val pot = Path().apply {
            moveTo(w * 0.3f, h * 0.69f)
            lineTo(w * 0.73f, h * 0.69f)
            lineTo(w * 0.66f, h * 0.92f)
            quadraticTo(w * 0.51f, h * 0.98f, w * 0.37f, h * 0.92f)
            close()
        }
        drawPath(pot, Color(if (variant % 2 == 0) 0xFFA88C70 else 0xFF7F9B82))
        drawRoundRect(
            Color(if (variant % 2 == 0) 0xFFC1AA8C else 0xFFAAC0A3),
            topLeft = Offset(w * 0.28f, h * 0.67f),
            size = Size(w * 0.47f, h * 0.055f),
            cornerRadius = CornerRadius(w * 0.015f),
        )
    }
}

@Composable
fun LineChart(points: List<Double>, modifier: Modifier = Modifier) {
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(125.dp)
            .semantics { contentDescription = "Trend chart with ${points.size} readings" },
    ) {
        val left = 0f
        val right = size.width
        val top = 0f
        val bottom = size.height
        repeat(4) { line ->
            val y = top + (bottom - top) * line / 3f
            drawLine(dividerColor, Offset(left, y), Offset(right, y), strokeWidth = 1f)
        }
        if (points.size < 2) return@Canvas
        val min = points.minOrNull() ?: 0.0
        val max = points.maxOrNull() ?: 1.0
        // The 0.1 floor keeps a flat series from dividing by zero; such a series is drawn at the
        // bottom of the band.
        val range = (max - min).coerceAtLeast(0.1)
        val line = Path()
        val fill = Path()
        points.forEachIndexed { index, value ->
            val x = left + (right - left) * index / (points.size - 1)
            // The minimum maps to 86% of the height and the maximum to 14%. For points 10, 15 and
            // 20 on a 100px chart, 15 lands at 86 - 0.5*72 = 50px.
            val y = bottom * 0.86f - ((value - min) / range * (bottom - top) * 0.72f).toFloat()
            if (index == 0) {
                line.moveTo(x, y)
                // The fill starts at the bottom under the first point, follows the line, then
                // closes along the bottom-right corner.
                fill.moveTo(x, bottom)
            } else line.lineTo(x, y)
            fill.lineTo(x, y)
        }
        fill.lineTo(right, bottom)
        fill.close()
        drawPath(fill, brush = Brush.verticalGradient(listOf(forest.copy(alpha = 0.12f), forest.copy(alpha = 0.005f))))
        drawPath(line, color = forest, style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

@Composable
fun ConfirmDialog(
    title: String,
    description: String,
    confirmLabel: String = "Confirm",
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, style = MaterialTheme.typography.titleLarge) },
        text = { Text(description, style = MaterialTheme.typography.bodyMedium) },
        confirmButton = {
            Button(
                onClick = onConfirm,
                colors = ButtonDefaults.buttonColors(containerColor = RgColors.crimson, contentColor = onAccent),
                shape = RgShapes.sm,
            ) { Text(confirmLabel) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, colors = ButtonDefaults.textButtonColors(contentColor = muted)) { Text("Cancel") }
        },
        shape = RgShapes.lg,
        containerColor = RgColors.surface2,
        iconContentColor = forest,
        titleContentColor = ink,
        textContentColor = muted,
        tonalElevation = 0.dp,
    )
}
