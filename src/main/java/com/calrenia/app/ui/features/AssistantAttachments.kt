/*
 * Adds camera, gallery and file attachments to an Assistant message. The composable shows a bottom
 * sheet with three tiles, and each tile starts an activity-result contract whose callback passes
 * the chosen Uri to uploadPicked or uploadPhotos. Those functions apply the uploading, read-only
 * and 20-attachment limits, then hand suspend jobs to AssistantState that call
 * uploadAssistantAttachment. That function reads the item's name and size, converts HEIC to JPEG,
 * scales or refuses oversized photos, and streams other files through the gateway. A camera
 * capture goes to a temp file whose name alone is saved across recreation, and that file is
 * deleted after the upload attempt, after a failure, or when the Assistant leaves without a
 * configuration change.
 */
package com.calrenia.app.ui.features

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.calrenia.app.core.net.UploadLimits
import com.calrenia.app.data.Gateway
import com.calrenia.app.ui.plainError
import com.calrenia.app.ui.scalePhotoForUpload
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgShapes
import com.calrenia.app.ui.theme.RgType
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Attaches photos and files from the Assistant composer. Returns the action
that opens the attachment sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun rememberAssistantAttachmentPicker(
    gateway: Gateway, state: AssistantState,
): () -> Unit {
    // The local context is kept only so the dispose step can find the Activity and ask whether it
    // is changing configuration.
    val context = LocalContext.current
    // Launcher callbacks, uploads and the returned opener use the application context, which stays
    // valid while the Activity is recreated behind an open picker.
    val appContext = context.applicationContext
    // Only the capture's file name is saved; captureFile() resolves it.
    val captureName = rememberSaveable { mutableStateOf("") }
    // Free slots at the moment the photo picker was opened.
    val photoSlotsAtLaunch = rememberSaveable { mutableIntStateOf(20) }
    // Remaining attachment slots (at most 20); 0 disables every tile.
    val remaining = (20 - state.attachments.size).coerceAtLeast(0)
    // The TakePicture result only reports whether the camera saved the image, so the file is found
    // again from the saved name rather than from a File held in memory.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { saved ->
        val file = captureFile(appContext, captureName.value)
        // Clearing the name before the upload starts keeps the dispose step and the next camera
        // tap from deleting a file that the upload still owns.
        captureName.value = ""
        // On success, the capture file is handed to uploadPicked, which takes over its deletion.
        if (saved && file != null) {
            AssistantCaptures.protect(file)
            try {
                // If building the content Uri or starting the upload throws, the catch deletes the
                // capture and shows the error, so no file is left behind.
                val uri = FileProvider.getUriForFile(
                    appContext, "${appContext.packageName}.fileprovider", file,
                )
                uploadPicked(appContext, gateway, state, uri, file)
            } catch (e: Exception) {
                AssistantCaptures.delete(file)
                state.setError(e.plainError("Could not attach the photo."))
            }
        } else if (file != null) {
            AssistantCaptures.delete(file)
        }
    }
    // The multi-selection contract needs at least two items.
    val photosContract = remember(remaining) {
        ActivityResultContracts.PickMultipleVisualMedia(
            maxItems = remaining.coerceAtLeast(2)
        )
    }
    // The result is limited by photoSlotsAtLaunch, not by remaining, because attachments may
    // change while the picker is open.
    val photosLauncher = rememberLauncherForActivityResult(
        photosContract
    ) { list -> uploadPhotos(appContext, gateway, state, photoSlotsAtLaunch, list) }
    // A single free slot uses the single-selection picker instead.
    val lastPhotoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) uploadPhotos(appContext, gateway, state, photoSlotsAtLaunch, listOf(uri))
    }
    // A null Uri means the user cancelled, so nothing is uploaded.
    val openLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) uploadPicked(appContext, gateway, state, uri, null) }

    // A pending capture survives configuration changes, but not leaving
    // the Assistant.
    DisposableEffect(state, context) {
        onDispose {
            val activity = context.assistantActivity()
            // During rotation isChangingConfigurations is true, so the pending file survives for
            // the result callback. If no Activity can be found behind the context, the file is
            // deleted.
            if (activity == null || !activity.isChangingConfigurations) {
                captureFile(appContext, captureName.value)?.let(AssistantCaptures::delete)
            }
        }
    }
    // The open flag is not saved, so the sheet starts closed again after the Activity is
    // recreated.
    val sheetOpen = remember { mutableStateOf(false) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    if (sheetOpen.value) {
        ModalBottomSheet(
            onDismissRequest = { sheetOpen.value = false },
            sheetState = sheetState,
            containerColor = RgColors.surface2,
            contentColor = RgColors.ink,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text("Attach to your message", style = RgType.uiTitle)
                // Three direct actions: camera, photos and file.
                val canAttach = !state.uploading && remaining > 0
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    AssistantAttachTile(
                        label = "Camera", description = "Take photo",
                        icon = Icons.Outlined.PhotoCamera, testTag = "assistant-attach-camera",
                        enabled = canAttach, modifier = Modifier.weight(1f),
                    ) {
                        // The sheet closes before the external app is launched.
                        sheetOpen.value = false
                        try {
                            // If the previous capture never got a result,
                            // delete its file rather than leaving it behind.
                            captureFile(appContext, captureName.value)?.let(AssistantCaptures::delete)
                            // mkdirs does nothing if the directory already exists. createTempFile
                            // throws if it cannot create the file, and the catch below handles
                            // that.
                            val dir = AssistantCaptures.directory(appContext.cacheDir)
                            dir.mkdirs()
                            val file = File.createTempFile("photo-", ".jpg", dir)
                            AssistantCaptures.protect(file)
                            // The name is saved before launching so the result callback and the
                            // dispose step can both find the file.
                            captureName.value = file.name
                            cameraLauncher.launch(FileProvider.getUriForFile(
                                appContext,
                                "${appContext.packageName}.fileprovider", file,
                            ))
                        } catch (e: Exception) {
                            // This cleans up a file that was created before the failure, such as
                            // one whose Uri could not be built or whose launch threw.
                            captureFile(appContext, captureName.value)?.let(AssistantCaptures::delete)
                            captureName.value = ""
                            state.setError(e.plainError("The camera could not be opened."))
                        }
                    }
                    AssistantAttachTile(
                        label = "Photos", description = "Choose photos",
                        icon = Icons.Outlined.PhotoLibrary, testTag = "assistant-attach-photos",
                        enabled = canAttach, modifier = Modifier.weight(1f),
                    ) {
                        sheetOpen.value = false
                        // The picker result is bounded by the slots free now.
                        photoSlotsAtLaunch.intValue = remaining
                        try {
                            // With 1 free slot the single-item picker is used. With 7 free slots
                            // the multi picker allows up to 7. With 0 nothing is launched.
                            if (remaining == 1) {
                                lastPhotoLauncher.launch(
                                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                                )
                            } else if (remaining > 1) {
                                photosLauncher.launch(
                                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                                )
                            }
                        } catch (e: Exception) {
                            state.setError(e.plainError("The photo picker could not be opened."))
                        }
                    }
                    AssistantAttachTile(
                        label = "File", description = "Choose file",
                        icon = Icons.Outlined.AttachFile, testTag = "assistant-attach-file",
                        enabled = canAttach, modifier = Modifier.weight(1f),
                    ) {
                        sheetOpen.value = false
                        try {
                            openLauncher.launch(arrayOf("*/*"))
                        } catch (e: Exception) {
                            state.setError(e.plainError("The file picker could not be opened."))
                        }
                    }
                }
            }
        }
    }
    // The opener is remembered so callers get the same lambda across recompositions. It only flips
    // the shared sheetOpen state.
    return remember(appContext) {
        {
            // Sweep stale captures before the sheet opens.
            AssistantCaptures.sweep(appContext.cacheDir)
            // This open flag is read by the if at the top of the sheet block.
            sheetOpen.value = true
        }
    }
}

/** The capture file for a saved name, or null unless the name is a plain
file name inside the captures directory. */
private fun captureFile(appContext: Context, name: String): File? =
    name.takeIf { it.isNotBlank() && it == File(it).name }
        ?.let { File(AssistantCaptures.directory(appContext.cacheDir), it) }

/** One equal-width Assistant attachment action. */
@Composable
private fun AssistantAttachTile(
    label: String,
    description: String,
    icon: ImageVector,
    testTag: String,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // When enabled is false, Surface ignores clicks and the content color dims to ink4.
    Surface(
        onClick = onClick,
        modifier = modifier.height(96.dp).testTag(testTag).semantics {
            // Screen readers announce the description, such as "Take photo", rather than the
            // visible label.
            contentDescription = description
            role = Role.Button
        },
        enabled = enabled,
        shape = RgShapes.lg, color = RgColors.elev,
        contentColor = if (enabled) RgColors.ink else RgColors.ink4,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        ) {
            // The icon has a null description, so it is not announced separately from the tile.
            Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp))
            Text(label, style = RgType.uiButton)
        }
    }
}

/** The Activity behind a possibly wrapped context, if any. */
private tailrec fun Context.assistantActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.assistantActivity()
    else -> null
}

/** Uploads a single picked or captured attachment. A captured photo is
deleted once its upload has been attempted, whether or not it succeeded,
and also when the upload is not admitted. */
private fun uploadPicked(
    appContext: Context, gateway: Gateway, state: AssistantState,
    uri: Uri, capture: File?,
) {
    // If any of these hold, no upload is queued and nothing else will clean up a capture, so it is
    // deleted here.
    if (state.uploading || state.readOnly || state.attachments.size >= 20) {
        capture?.let(AssistantCaptures::delete)
        return
    }
    // The finally deletes the capture whether uploadAssistantAttachment returns or throws, once
    // the block passed to state.upload ends.
    state.upload {
        try {
            uploadAssistantAttachment(appContext, gateway, state, uri)
        } finally {
            capture?.let(AssistantCaptures::delete)
        }
    }
}

/** Each selected photo becomes its own upload job in one batch. */
private fun uploadPhotos(
    appContext: Context, gateway: Gateway, state: AssistantState,
    remaining: MutableIntState, list: List<Uri>,
) {
    // While an upload runs, or when the message is read-only, the whole selection is dropped
    // without a note.
    if (state.uploading || state.readOnly) return
    // Bounded by both the slots free when the picker opened and those free now.
    val room = minOf(remaining.intValue, 20 - state.attachments.size)
        .coerceAtLeast(0)
    // A negative value means fewer photos were picked than there was room for, so no note is
    // shown.
    val extra = list.size - room
    if (extra > 0) {
        // Tell the user rather than truncating silently.
        state.noteNotSent(
            "$extra ${if (extra == 1) "photo was" else "photos were"} " +
                "left out because this message can hold at most 20 attachments."
        )
    }
    // Only the first room photos are kept. Each becomes a suspend lambda that runs the same upload
    // as a single pick.
    val jobs = list.take(room).map { uri ->
        suspend { uploadAssistantAttachment(appContext, gateway, state, uri) }
    }
    // Each job in the batch calls uploadAssistantAttachment for one Uri.
    state.uploadBatch(jobs)
}

/** Uploads one Assistant attachment: HEIC photos are converted to JPEG,
other photos are screened and scaled when needed, and other files are
streamed as they are. */
private suspend fun uploadAssistantAttachment(
    appContext: Context, gateway: Gateway, state: AssistantState, uri: Uri,
): JSONObject {
    // The upload limit is only read once the limits have arrived.
    state.awaitLimits()
    // This is read after awaitLimits returns so it reflects the limits that have arrived.
    val limitMb = gateway.uploadLimitMb
    // Querying, stream reads, decoding and compression all run on the IO dispatcher.
    return withContext(Dispatchers.IO) {
        val resolver = appContext.contentResolver
        var name = "Attachment"
        var reported: Long? = null
        // If the query returns null or an empty cursor, the name stays "Attachment" and the size
        // stays unknown. Column indexes follow the projection order: name first, then size.
        resolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null, null, null,
        )?.use { if (it.moveToFirst()) {
            // A null display name keeps the default.
            name = it.getString(0) ?: name
            // When the provider gives no size, reported stays null and every early size check
            // below is skipped.
            if (!it.isNull(1)) reported = it.getLong(1)
        } }
        // Each call opens a fresh stream. Passing ::openInput lets the gateway open it when
        // needed, and this is also used for the bounds pass.
        fun openInput(): InputStream = resolver.openInputStream(uri)
            ?: throw IllegalStateException("This file could not be opened.")
        // An unknown type falls back to application/octet-stream before bareMime is applied.
        val itemMime = bareMime(resolver.getType(uri) ?: "application/octet-stream")
        // This byte limit applies only to non-photo files. Photos use the per-type limit from
        // UploadLimits.limitMb.
        val limitBytes = limitMb * UploadLimits.MB

        // HEIC is checked first because its output is JPEG, so it is measured against the JPEG
        // limit.
        if (isHeicPick(itemMime, name)) {
            // HEIC is converted to a JPEG of at most 2400 px on the longer side.
            val photoLimitMb = UploadLimits.limitMb("image/jpeg", limitMb)
            val photoLimitBytes = photoLimitMb * UploadLimits.MB
            reported?.let {
                // When a size is known, an oversized pick is refused before any decoding work.
                if (it > photoPickMaxBytes(itemMime, true, photoLimitBytes)) {
                    throw IllegalArgumentException(
                        "This photo exceeds the upload limit of $photoLimitMb MB."
                    )
                }
            }
            // ImageDecoder is only available from API 28.
            if (Build.VERSION.SDK_INT < 28) {
                throw IllegalArgumentException(
                    "HEIC conversion needs Android 9 or later. Choose a JPEG or PNG version of this photo."
                )
            }
            val source = ImageDecoder.createSource(resolver, uri)
            // Example: 4032×3024 gives scale 2400/4032 ≈ 0.595, so the target is 2400×1800. A
            // 1200×900 photo keeps scale 1. Each side is at least 1 px.
            val decoded = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                val scale = minOf(1f,
                    2400f / maxOf(info.size.width, info.size.height))
                decoder.setTargetSize(
                    maxOf((info.size.width * scale).toInt(), 1),
                    maxOf((info.size.height * scale).toInt(), 1),
                )
                // A software bitmap is requested instead of a hardware one.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
            // Release the bitmap as soon as its JPEG bytes exist, before
            // the upload.
            val bytes = try {
                ByteArrayOutputStream().use { output ->
                    if (!decoded.compress(Bitmap.CompressFormat.JPEG, 90, output)) {
                        throw IllegalArgumentException("The photo could not be converted.")
                    }
                    output.toByteArray()
                }
            } finally {
                decoded.recycle()
            }
            // The size of the actual JPEG is checked against the same JPEG limit, since the
            // earlier check used only the reported size.
            if (bytes.size > UploadLimits.limitMb("image/jpeg", limitMb) * UploadLimits.MB) {
                throw IllegalArgumentException("The converted photo exceeds the upload limit.")
            }
            // Only the last extension is replaced: "IMG_1.heic" becomes "IMG_1.jpg", and
            // "Attachment" becomes "Attachment.jpg".
            return@withContext gateway.upload(
                bytes = bytes,
                name = name.substringBeforeLast('.') + ".jpg",
                mime = "image/jpeg",
                subjectId = state.subjectId,
            )
        }

        // Non-photo files are never decoded. Only the reported size is checked, and a null size is
        // passed through to the gateway.
        if (!UploadLimits.isPhotoMime(itemMime)) {
            reported?.let {
                if (it > limitBytes) throw IllegalArgumentException(
                    "This file exceeds the $limitMb MB upload limit."
                )
            }
            return@withContext gateway.uploadFrom(
                name, itemMime, reported, ::openInput, subjectId = state.subjectId,
            )
        }

        // Photos use a limit per MIME type, derived from the general limit.
        val photoLimitMb = UploadLimits.limitMb(itemMime, limitMb)
        val photoLimitBytes = photoLimitMb * UploadLimits.MB
        reported?.let {
            if (it > photoPickMaxBytes(itemMime, false, photoLimitBytes)) {
                throw IllegalArgumentException(
                    "This photo exceeds the upload limit of $photoLimitMb MB."
                )
            }
        }
        // Bounds-only decoding reads the dimensions without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        openInput().use { BitmapFactory.decodeStream(it, null, bounds) }
        // If decoding fails, the dimensions stay non-positive, so an unreadable or non-image
        // stream is refused here.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw IllegalArgumentException("Choose a valid photo.")
        }
        // The plan takes the type, the dimensions, the possibly null reported size and the byte
        // limit, and yields REFUSE, SCALE or AS_IS.
        when (photoUploadPlan(itemMime, bounds.outWidth, bounds.outHeight, reported, photoLimitBytes)) {
            PhotoUpload.REFUSE -> throw IllegalArgumentException(
                "Choose a photo below 40 megapixels and $photoLimitMb MB."
            )
            PhotoUpload.SCALE -> {
                // The scaled result is a file whose length becomes the declared size and whose
                // inputStream is opened by the gateway.
                val scaled = scalePhotoForUpload(
                    appContext, uri, bounds.outWidth, bounds.outHeight, photoLimitBytes,
                    photoUploadCopy(appContext, uri.toString()),
                )
                try {
                    gateway.uploadFrom(
                        name.substringBeforeLast('.') + ".jpg",
                        "image/jpeg", scaled.length(), scaled::inputStream,
                        subjectId = state.subjectId,
                    )
                } finally {
                    // The scaled file is deleted whether or not the upload succeeds.
                    scaled.delete()
                }
            }
            // The original is streamed unchanged, with its own name, type and reported size.
            PhotoUpload.AS_IS -> gateway.uploadFrom(
                name, itemMime, reported, ::openInput, subjectId = state.subjectId,
            )
        }
    }
}
