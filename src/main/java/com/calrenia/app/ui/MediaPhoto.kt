package com.calrenia.app.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.calrenia.app.data.Gateway
import com.calrenia.app.ui.theme.RgColors
import org.json.JSONObject

/** True for an attachment row that holds a photo (kind "photo" or an image mime type). */
fun isPhotoAttachment(attachment: JSONObject): Boolean =
    attachment.str("kind") == "photo" || attachment.str("mime").startsWith("image/")

/**
 * A diary media file by id, in the given size ("thumb" or "archive"; an archived photo has only its thumb):
 * the gateway's own bytes, a sample illustration for the demo's own photos, or the signed address.
 */
@Composable
fun MediaPhoto(
    gateway: Gateway,
    archiveId: String,
    modifier: Modifier = Modifier,
    source: String = "thumb",
    description: String = "",
    clip: Shape = RectangleShape,
    thumbnail: Boolean = false,
) {
    val size = if (thumbnail) "thumb" else source
    val bytes = remember(gateway, archiveId) { gateway.mediaBytes(archiveId) }
    val image = remember(bytes) { bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }
    if (image != null) {
        Image(image, description, modifier.clip(clip), contentScale = ContentScale.Crop)
        return
    }
    if (gateway.session.value.isDemo) {
        PlantArt(modifier.clip(clip).background(RgColors.surface2))
        return
    }
    var url by remember(gateway, archiveId, size) { mutableStateOf<String?>(null) }
    LaunchedEffect(gateway, archiveId, size) { url = runCatching { SignedMedia.url(gateway, archiveId, size) }.getOrNull() }
    val context = LocalContext.current
    AsyncImage(
        ImageRequest.Builder(context).data(url).memoryCacheKey("$archiveId:$size")
            .apply { url?.let { gateway.imageRequestHeaders(it).forEach { (name, value) -> addHeader(name, value) } } }.build(),
        description, rememberPrivateImageLoader(gateway), modifier.clip(clip).background(RgColors.surface2), contentScale = ContentScale.Crop,
    )
}
