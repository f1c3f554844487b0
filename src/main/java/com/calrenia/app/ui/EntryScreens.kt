/*
 * Shows one diary entry with its attachments and lets the user save an attachment to a file or
 * delete the entry; it also creates a new entry or a new version of an entry, uploading picked
 * photos to it. The detail screen loads the entry with "event/get" and reloads whenever its retry
 * counter goes up. A save runs in two steps: runDiaryContextAction marks the save busy and records
 * the attachment id and size, then opens a document picker, and the picker's result reads those
 * values back. In the editor each picked photo is first turned into a cached JPEG by preparePhoto
 * on the IO dispatcher; a save then writes the entry once, keeps the returned id, and uploads
 * every photo that is ready but not yet uploaded.
 */
package com.calrenia.app.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.calrenia.app.core.net.UploadLimits
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.Subject
import com.calrenia.app.ui.diary.EntryCategories
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Starts saving an attachment: the picker gets its name and type, and the result writes the chosen size there. */
internal fun runDiaryContextAction(
    launch: (SaveTarget) -> Unit,
    attachment: JSONObject,
    saving: MutableState<Boolean>,
    saveSize: MutableState<String>,
    pendingSave: MutableState<String>,
    message: MutableState<String>,
) {
    // A second tap while a save is running does nothing; saving stays true until the picker
    // returns no file, or until the save started from its result finishes.
    if (saving.value) return
    saving.value = true
    message.value = ""
    // The id goes into shared state because the picker's result callback runs later and needs it
    // to know which attachment to write.
    pendingSave.value = attachment.str("id")
    // The original when the server still holds it, else the archived copy.
    saveSize.value = if (attachment.optBoolean("has_original")) "orig" else "archive"
    // A blank name becomes "attachment" and a blank mime becomes the generic binary type, so the
    // picker always gets a file name and a type to suggest.
    launch(SaveTarget(attachment.str("name").ifBlank { "attachment" }, attachment.str("mime").ifBlank { "application/octet-stream" }))
}

/**
 * Loads the entry with the given id, shows its category, status, title, note, subjects and
 * attachments, and offers edit, delete and per-attachment save.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EntryDetailScreen(
    repository: Gateway,
    id: String,
    onBack: () -> Unit,
    onEdit: (JSONObject) -> Unit,
    onDeleted: () -> Unit,
    subjects: List<Subject>,
) {
    // These three are keyed on id, so opening another entry starts again from an empty entry that
    // is loading and has no error.
    val entry = remember(id) { mutableStateOf(JSONObject()) }
    val loading = remember(id) { mutableStateOf(true) }
    var error by remember(id) { mutableStateOf<String?>(null) }
    // Each press of the error card's retry bumps this counter, which restarts the load below.
    var retry by remember { mutableIntStateOf(0) }
    var confirmDelete by remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    // saveSize and pendingSave survive the activity being recreated while the picker is open, so
    // the result can still find its attachment and size.
    val saveSize = rememberSaveable { mutableStateOf("orig") }
    val pendingSave = rememberSaveable { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    LaunchedEffect(id, retry) {
        loading.value = true
        // Cancellation is rethrown so that leaving the screen stops the load; any other failure
        // keeps whatever entry was loaded last and shows an error.
        try {
            // A null or non-object answer becomes an empty object, which the screen treats as
            // having nothing to show.
            entry.value = repository.call("event/get", jsonOf("id" to id))?.asObject() ?: JSONObject()
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = messageOr(e, "Could not load this entry.")
        } finally {
            loading.value = false
        }
    }
    // If the user backs out of the picker, uri is null and only the busy flag is cleared;
    // otherwise the write runs in the screen's scope using the pending attachment id.
    val save = rememberLauncherForActivityResult(CreateTypedDocument()) { uri ->
        if (uri == null) saving.value = false
        else scope.launch { saveAttachment(context, uri, repository, pendingSave.value, saveSize, message, saving) }
    }
    val event = entry.value
    ScreenColumn(Modifier.testTag("entry-detail")) {
        PageHeader(entryCategoryLabel(event.str("type"), event.str("subtype")), onBack = onBack, trailing = {
            Row {
                EntryEditButton(onEdit, entry, loading)()
                // Delete stays disabled while loading and while no entry has been loaded, since an
                // empty object has length 0.
                IconButton({ confirmDelete = true }, Modifier.testTag("entry-delete"), enabled = !loading.value && event.length() > 0) {
                    Icon(Icons.Outlined.DeleteOutline, "Delete entry", tint = ink)
                }
            }
        })
        error?.let { ErrorCard(it) { retry++ } }
        // With no entry loaded, only the header, any error and a loading card are shown, and the
        // rest of the column is skipped.
        if (event.length() == 0) {
            if (loading.value) LoadingCard()
            return@ScreenColumn
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            EntryCardCategoryRow(EntryCategories.of(event.str("type"), event.str("subtype")), event)(this)
        }
        if (event.str("status") == "superseded") Text("A newer version of this entry exists.", color = amber)
        event.str("title").takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.headlineSmall, color = ink) }
        event.str("body").takeIf { it.isNotBlank() }?.let { Text(it, color = ink) }
        val names = subjectNames(event, subjects)
        if (names.isNotEmpty()) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { EntryNamePills(names)(this) }
        // Photo attachments are shown at "archive" size and others by name only; every save button
        // is disabled while any one save is running.
        event.arr("attachments").objects().forEach { attachment ->
            val photo = attachment.str("kind") == "photo"
            SurfaceCard {
                if (photo) MediaPhoto(repository, attachment.str("id"), Modifier.fillMaxWidth().height(220.dp), "archive", attachment.str("name"))
                else Text(attachment.str("name"), color = ink)
                TextButton(
                    DiaryContextActionLambda({ save.launch(it) }, attachment, saving, saveSize, pendingSave, message),
                    Modifier.testTag("entry-save-${attachment.str("id")}"), enabled = !saving.value,
                ) { SaveActionLabel(photo, saving) }
            }
        }
        if (message.value.isNotBlank()) Text(message.value, Modifier.testTag("entry-message"), color = muted)
    }
    // Nothing is deleted until the dialog is confirmed; the dialog closes first, and a failed
    // delete shows its message in the same error card that offers a reload.
    if (confirmDelete) ConfirmDialog(
        "Delete this entry?", "It moves to Deleted entries in the Diary, where it can be restored.", "Delete",
        onDismiss = { confirmDelete = false },
    ) {
        confirmDelete = false
        scope.launch {
            try {
                repository.call("event/delete", jsonOf("id" to id))
                onDeleted()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = messageOr(e, "Could not delete this entry.")
            }
        }
    }
}

/** Reads a picked photo's name and size and scales it into cacheDir/photo_uploads as a JPEG within the upload limit. */
internal fun preparePhoto(context: Context, uri: Uri, uploadLimitMb: Int): PickedPhoto {
    val resolver = context.contentResolver
    // The name comes from the provider's display name; if the query fails or returns no row, it
    // falls back to the URI's last path segment and then to "photo".
    val name = runCatching {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment ?: "photo"
    // With inJustDecodeBounds set, only the width and height are read into bounds; no pixels are
    // decoded.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    // The byte limit is the JPEG limit in MB times the size of one MB, capped at the in-memory
    // maximum; if those were 25 MB and 16 MB, the limit would be 16 MB.
    val limit = (UploadLimits.limitMb("image/jpeg", uploadLimitMb) * UploadLimits.MB).coerceAtMost(UploadLimits.IN_MEMORY_MAX_MB * UploadLimits.MB)
    // A random UUID names each file, so photos prepared at the same time never share a cache file.
    val file = scalePhotoForUpload(context, uri, bounds.outWidth, bounds.outHeight, limit, File(context.cacheDir, "photo_uploads/${UUID.randomUUID()}.jpg"))
    // The base name keeps its text but always ends in ".jpg", so "leaf.png" becomes "leaf.jpg" and
    // "leaf" becomes "leaf.jpg". The size is the length of the written file.
    return PickedPhoto(name.substringBeforeLast('.') + ".jpg", "image/jpeg", file.length(), Uri.fromFile(file), file = file)
}

/**
 * Writes a new entry (with [event] null) or a new version of [event]. The server answers an edit
 * with a new id, which [onSaved] gets. Photos picked here are uploaded to the saved entry.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EntryEditor(
    repository: Gateway,
    subjects: List<Subject>,
    event: JSONObject?,
    onClose: () -> Unit,
    onSaved: (String) -> Unit,
    preselectedSubjectId: String? = null,
    date: LocalDate? = null,
    zone: ZoneId = ZoneId.systemDefault(),
) {
    // An existing type is kept only if new entries may use it; any other type, or a new entry,
    // starts as "observation".
    var type by rememberSaveable { mutableStateOf(event?.str("type")?.takeIf { it in EntryCategories.creatableTypes } ?: "observation") }
    var subtype by rememberSaveable { mutableStateOf(event?.str("subtype").orEmpty()) }
    var title by rememberSaveable { mutableStateOf(event?.str("title").orEmpty()) }
    var body by rememberSaveable { mutableStateOf(event?.str("body").orEmpty()) }
    // Subjects start from the entry's subject_ids, or else from the preselected id when there is
    // one; with neither, the list is empty.
    val chosen = remember {
        mutableStateListOf<String>().apply {
            addAll(event?.arr("subject_ids")?.let { ids -> (0 until ids.length()).map(ids::optString) } ?: listOfNotNull(preselectedSubjectId))
        }
    }
    val photos = remember { mutableStateListOf<PendingPhoto>() }
    val saving = remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set after the first successful create or update, so that later presses of Save never write
    // the entry a second time.
    var savedId by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        uris.map { PendingPhoto(it.toString(), false) }.forEach { photo ->
            photos += photo
            scope.launch {
                try {
                    // Decoding and scaling run on the IO dispatcher, within the gateway's upload
                    // limit; the photo's state moves to Ready or Failed when this finishes.
                    photo.picked = withContext(Dispatchers.IO) { preparePhoto(context, Uri.parse(photo.uri), repository.uploadLimitMb) }
                    photo.state = PhotoState.Ready
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    photo.error = messageOr(e, "Could not read this photo.")
                    photo.state = PhotoState.Failed
                }
            }
        }
    }
    fun save() = scope.launch {
        saving.value = true
        error = null
        try {
            // After a partly failed save the entry exists; saving again only retries its photos.
            val id = savedId ?: run {
                val data = jsonOf("type" to type, "subtype" to subtype, "title" to title.trim(), "body" to body.trim(), "subject_ids" to JSONArray(chosen.toList()))
                // Only a new entry for a given day gets a timestamp: that day at the current time
                // of day in zone, as epoch seconds.
                if (event == null && date != null) data.put("ts", date.atTime(LocalTime.now(zone)).atZone(zone).toEpochSecond())
                // An edit sends the old id; the id read from the answer is the new version's, and
                // that is the id photos are uploaded to.
                val saved = if (event == null) repository.call("event/create", data) else repository.call("event/update", data.put("id", event.str("id")))
                (saved?.asObject() ?: JSONObject()).str("id").also { savedId = it }
            }
            // Failed uploads are retried on the next save. Photos that failed to prepare have no
            // picked data and are never uploaded.
            photos.filter { it.picked != null && it.state != PhotoState.Uploaded }.forEach { photo ->
                val picked = photo.picked!!
                photo.state = PhotoState.Uploading
                photo.error = null
                try {
                    // The stream is opened only when the upload reads it; the photo is linked to
                    // the saved entry and to the first chosen subject, or to none.
                    repository.uploadFrom(picked.name, picked.mime, picked.size, { picked.file!!.inputStream() }, id, chosen.firstOrNull())
                    photo.state = PhotoState.Uploaded
                    // The cached JPEG is deleted only after a successful upload, so a failed photo
                    // keeps its file for the retry.
                    picked.file?.delete()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    photo.error = messageOr(e, "Could not upload this photo.")
                    photo.state = PhotoState.Failed
                }
            }
            // onSaved runs only when every listed photo has uploaded, which is true at once when
            // there are no photos. A photo that failed to prepare keeps this false until the user
            // removes it.
            if (photos.all { it.state == PhotoState.Uploaded }) onSaved(id)
            else error = "The entry is saved, but some photos did not upload. Save again to retry them."
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = messageOr(e, "Could not save this entry.")
        } finally {
            // Cleared on success, on failure and on partial failure alike, so the Save button
            // always becomes usable again.
            saving.value = false
        }
    }
    ScreenColumn(Modifier.testTag("entry-editor")) {
        PageHeader(if (event == null) "New entry" else "Edit entry", date?.let(RgFormat::date).orEmpty(), onBack = onClose)
        // Changing the type clears the subtype, because each type offers a different list of
        // subtypes.
        ChipRow(EntryCategories.creatableTypes.map { it to EntryCategories.typeLabel(it) }, type, "entry-type-") { type = it; subtype = "" }
        // "lifecycle" gets its own subtype list; every other type shares the general one.
        ChipRow(if (type == "lifecycle") EntryCategories.lifecycleSubtypes else EntryCategories.subtypes, subtype, "entry-subtype-") { subtype = it }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only plants that are not archived can be chosen. Tapping a chip removes the plant if
            // it was chosen and adds it otherwise.
            subjects.filter { it.isPlant && !it.isArchived }.forEach { plant ->
                FilterChip(plant.id in chosen, { if (!chosen.remove(plant.id)) chosen += plant.id }, { Text(plant.name) }, Modifier.testTag("entry-subject-${plant.id}"))
            }
        }
        OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth().testTag("entry-title"), label = { Text("Title") }, singleLine = true)
        OutlinedTextField(body, { body = it }, Modifier.fillMaxWidth().testTag("entry-body"), label = { Text("Note") }, minLines = 3)
        TextButton({ pick.launch("image/*") }, Modifier.testTag("entry-add-photos")) { Text("Add photos") }
        photos.forEach { photo ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.testTag("entry-photo")) {
                Text(photo.picked?.name ?: "Photo", Modifier.weight(1f), color = ink)
                Text(photo.error ?: photo.state.name, color = if (photo.error != null) errorAccent else muted)
                // Photos that are uploading or already uploaded cannot be removed, so the list
                // still shows what was sent.
                IconButton({ photos.remove(photo) }, enabled = photo.state != PhotoState.Uploading && photo.state != PhotoState.Uploaded) {
                    Icon(Icons.Outlined.Close, "Remove photo", tint = muted)
                }
            }
        }
        error?.let { ErrorCard(it) }
        // Save waits until no photo is still being prepared, so none is left out of the upload.
        Button({ save() }, Modifier.fillMaxWidth().testTag("entry-save"), enabled = !saving.value && photos.none { it.state == PhotoState.Preparing }) {
            ConfirmButtonLabel(if (saving.value) "Saving…" else "Save")(this)
        }
    }
}
