package com.calrenia.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import com.calrenia.app.data.Gateway
import com.calrenia.app.ui.features.SignedPicture
import org.json.JSONObject

/** True for an attachment row that holds a photo (kind "photo" or an image mime type). */
fun isPhotoAttachment(attachment: JSONObject): Boolean =
    attachment.str("kind") == "photo" || attachment.str("mime").startsWith("image/")

/** A diary media file by id, in the given size ("thumb" or "archive"). */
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
    SignedPicture(gateway, "/api/grow_diary/media/$archiveId?size=$size", description, modifier.clip(clip))
}
