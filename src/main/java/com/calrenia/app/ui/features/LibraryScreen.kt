/*
 * Shows a knowledge library in four sections with search, filters, paging, detail pages and
 * changes. `LibraryScreen` keeps every piece of state in remembered holders and passes them down
 * to the content composables. One effect reloads the page whenever any filter, the offset or the
 * `refresh` counter changes. `libraryQuery` turns those values into a command and payload, and
 * gateway change events bump `refresh` for matching kinds. `mutate`, `loadDetail` and
 * `restoreSymptomPicture` write back into the same holders. A non-blank `detailKey` swaps the list
 * for that row's detail page.
 */
package com.calrenia.app.ui.features

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.Session
import com.calrenia.app.data.safeServerLink
import com.calrenia.app.ui.SmallLabel
import com.calrenia.app.ui.arr
import com.calrenia.app.ui.StatusPill
import com.calrenia.app.ui.jsonOf
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.prettyTime
import com.calrenia.app.ui.str
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Knowledge library: notes, strains, symptom photos and memories, with their detail pages. */
@Composable
internal fun LibraryScreen(gateway: Gateway, onBack: () -> Unit) {
    // Section values read below are "knowledge", "strain" and "symptoms"; any other value is
    // treated as memories.
    val section = remember { mutableStateOf("knowledge") }
    val query = remember { mutableStateOf("") }
    val offset = remember { mutableIntStateOf(0) }
    // `search`, not `query`, keys the loading effect, so only text placed in it reloads the list.
    val search = remember { mutableStateOf("") }
    val memorySubject = remember { mutableStateOf("") }
    val filterSubject = remember { mutableStateOf("") }
    val filterCategory = remember { mutableStateOf("") }
    val filterSource = remember { mutableStateOf("") }
    val filterVerified = remember { mutableStateOf("") }
    val exportDialog = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val error = remember { mutableStateOf("") }
    val refresh = remember { mutableIntStateOf(0) }
    val subjects = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val taxonomy = remember { mutableStateOf(JSONObject()) }
    val notice = remember { mutableStateOf("") }
    val restoreId = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    // A non-blank key switches to the detail page; it holds the name for strains and the id for
    // the other sections.
    val detailKey = remember { mutableStateOf("") }
    val detail = remember { mutableStateOf(JSONObject()) }
    val detailError = remember { mutableStateOf("") }
    val pictureRevision = remember { mutableIntStateOf(0) }
    val deleteConfirm = remember { mutableStateOf(false) }
    val more = remember { mutableStateOf(false) }
    val session = gateway.session.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    LaunchedEffect(gateway) {
        // Up to 500 subjects are loaded once per gateway; a failure becomes a notice, while a
        // taxonomy failure is ignored.
        runCatching { subjects.value = asRows(gateway.call("subject/list", jsonOf("limit" to 500)), "subjects") }
            .onFailure { if (it is CancellationException) throw it; notice.value = plainError(it, "Could not load the plants and spaces.") }
        runCatching { taxonomy.value = asObject(gateway.call("symptoms/taxonomy")) }
    }
    // Any key change cancels the running load and starts a new one.
    LaunchedEffect(section.value, search.value, offset.intValue, memorySubject.value, filterSubject.value, filterCategory.value, filterSource.value, filterVerified.value, refresh.intValue) {
        loading.value = true
        val (command, payload) = libraryQuery(section.value, search.value, offset.intValue, memorySubject.value, filterSubject.value, filterCategory.value, filterSource.value, filterVerified.value)
        runCatching { gateway.call(command, payload) }.onSuccess { answer ->
            val page = asRows(answer, when (section.value) { "knowledge" -> "notes"; "strain" -> "strains"; "symptoms" -> "images"; else -> "memories" })
            rows.value = page
            // Symptoms report their total; a full page of notes or strains may have a next one.
            more.value = if (section.value == "symptoms") offset.intValue + page.size < asObject(answer).optInt("total")
            else payload.has("offset") && page.size >= payload.optInt("limit")
            // A symptom search over 200 characters keeps the search field's message.
            error.value = if (section.value == "symptoms" && search.value.length > 200) "Use 200 characters or fewer." else ""
        }.onFailure { if (it is CancellationException) throw it; error.value = plainError(it, "Could not load the library.") }
        // After a cancellation this line is skipped, and the next run sets loading again.
        loading.value = false
    }
    LaunchedEffect(gateway) {
        // The "kinds" array is matched as JSON text, so any listed word appearing anywhere in it
        // triggers a reload.
        gateway.changes.collect { if (arr(it, "kinds").toString().let { k -> listOf("knowledge", "strains", "symptoms", "memories").any(k::contains) }) refresh.intValue++ }
    }

    if (detailKey.value.isNotBlank()) {
        val row = detail.value
        val title = libraryTitle(section.value, row)
        FeaturePage(title, section.value.words(), { detailKey.value = "" }) {
            if (detailError.value.isNotBlank()) Text(detailError.value, color = MaterialTheme.colorScheme.error)
            LibraryScreenContent(session, gateway, scope, section, offset, refresh, pictureRevision, error, busy, deleteConfirm, subjects, detailKey, detail, detailError, title, row, context)
        }
        // Memories are archived and other rows deleted; on success the detail page closes and the
        // list reloads.
        if (deleteConfirm.value) ConfirmAction(deleteLabelText(section.value) + "?", "“$title” is removed from the library.", deleteLabelText(section.value), busy.value, { deleteConfirm.value = false }) {
            deleteConfirm.value = false
            val payload = jsonOf("id" to row.str("id"))
            mutate(scope, busy, gateway, offset, refresh, error, if (section.value == "memory") "memory/archive" else "${section.value}/delete", payload) { detailKey.value = "" }
        }
        // While a detail is open, the list page and export dialog are not composed.
        return
    }
    FeaturePage("Knowledge library", "Notes, strains, symptoms and memories", onBack) {
        LibraryScreenColumnContent(section, query, offset, search, memorySubject, filterSubject, filterCategory, filterSource, exportDialog, busy, rows, error, refresh, subjects, taxonomy, filterVerified, notice, restoreId, scope, gateway, loading, detailKey, detail, detailError, pictureRevision, session, more)()
    }
    if (exportDialog.value) AlertDialog(
        { exportDialog.value = false },
        title = { Text("Export filtered ZIP") },
        text = { Text("The symptom photos and labels that match the current filters are packed into a ZIP on Home Assistant.") },
        confirmButton = {
            TextButton({
                exportDialog.value = false
                // The current symptom filters are used from offset 0, and then the paging fields
                // are removed, so the export covers the whole filtered set.
                val payload = libraryQuery("symptoms", search.value, 0, "", filterSubject.value, filterCategory.value, filterSource.value, filterVerified.value).second
                payload.remove("limit"); payload.remove("offset")
                mutate(scope, busy, gateway, offset, refresh, error, "symptoms/export", payload) { answer ->
                    val link = safeServerLink(session.value.serverUrl, answer.str("url"))
                    notice.value = if (link != null && openLink(context, link)) "Export ready: ${answer.str("name")}" else "The export could not be opened."
                }
            }) { Text("Export") }
        },
        dismissButton = { TextButton({ exportDialog.value = false }) { Text("Cancel") } },
    )
}

/**
 * The list command and payload of one library section: notes page by 50 (a text search returns
 * up to 20), strains by 60, symptom photos by 60 with their filters, memories by search or recall.
 */
internal fun libraryQuery(
    section: String, search: String, offset: Int, memorySubject: String, subject: String,
    category: String, source: String, verified: String,
): Pair<String, JSONObject> {
    val payload = JSONObject()
    // Blank values are never added, so an empty filter means no key at all.
    fun put(key: String, value: String) { if (value.isNotBlank()) payload.put(key, value) }
    return when (section) {
        "knowledge" -> if (search.isNotBlank()) "knowledge/search" to payload.put("query", search).put("limit", 20)
        else "knowledge/list" to payload.put("limit", 50).put("offset", offset).also { put("subject_id", subject) }
        "strain" -> "strain/list" to payload.put("limit", 60).put("offset", offset).also { put("query", search) }
        "symptoms" -> {
            put("query", search); put("subject_id", subject); put("category", category); put("source", source)
            // "verified" sends true; any other non-blank value sends false.
            if (verified.isNotBlank()) payload.put("verified", verified == "verified")
            "symptoms/list" to payload.put("limit", 60).put("offset", offset)
        }
        else -> if (search.isNotBlank()) "memory/search" to payload.put("query", search)
        else "memory/recall" to payload.also { put("subject_id", memorySubject) }
    }
}

private fun libraryTitle(section: String, row: JSONObject): String = when (section) {
    "strain" -> row.str("name")
    "symptoms" -> row.str("label_name", row.str("label")).ifBlank { "Symptom photo" }
    "memory" -> row.str("kind", "memory").words()
    else -> row.str("title", "Note")
}

private fun deleteLabelText(section: String) = if (section == "memory") "Forget memory" else "Delete"

/** Runs one library change; on success [onDone] gets the answer and the list reloads. */
internal fun mutate(
    scope: CoroutineScope, busy: MutableState<Boolean>, gateway: Gateway, offset: MutableIntState, refresh: MutableIntState,
    error: MutableState<String>, command: String, payload: JSONObject, onDone: (JSONObject) -> Unit,
) {
    // Busy is set and the previous error cleared before the call, and busy is cleared after
    // success or failure.
    busy.value = true
    error.value = ""
    scope.launch {
        runCatching { asObject(gateway.call(command, payload)) }
            .onSuccess { onDone(it); refresh.intValue++ }
            .onFailure { error.value = plainError(it, "The library could not be changed.") }
        busy.value = false
    }
}

internal fun selectDetail(detail: MutableState<JSONObject>, section: MutableState<String>, detailKey: MutableState<String>, detailError: MutableState<String>, row: JSONObject) {
    detail.value = row
    detailError.value = ""
    // Setting the key last is what switches the screen to the detail page.
    detailKey.value = if (section.value == "strain") row.str("name") else row.str("id")
}

/** Opens a row with its full record; the list row is shown when the record can't be had. */
internal suspend fun loadDetail(
    gateway: Gateway, row: JSONObject, section: MutableState<String>, detail: MutableState<JSONObject>, detailKey: MutableState<String>,
    detailError: MutableState<String>, error: MutableState<String>, busy: MutableState<Boolean>,
) {
    // Strains are fetched by name and other sections by id, each through "<section>/get".
    val payload = if (section.value == "strain") jsonOf("name" to row.str("name")) else jsonOf("id" to row.str("id"))
    runCatching { asObject(gateway.call("${section.value}/get", payload)) }
        .onSuccess { selectDetail(detail, section, detailKey, detailError, withListArchive(it, row)); error.value = "" }
        .onFailure { selectDetail(detail, section, detailKey, detailError, row); detailError.value = plainError(it, "Showing the list entry only.") }
    // Only cleared here; setting busy is left to the caller.
    busy.value = false
}

/** The record with the list row's archive flag, which a detail answer may leave out. */
internal fun withListArchive(record: JSONObject, row: JSONObject): JSONObject =
    if (!record.has("archived") && row.has("archived")) record.put("archived", row.opt("archived")) else record

internal suspend fun restoreJournalItem(gateway: Gateway, id: String) {
    // A failure is not caught here and reaches the caller.
    gateway.call("event/restore", jsonOf("id" to id))
}

@Composable
internal fun RowCard(row: JSONObject, section: String, gateway: Gateway, pictureRevision: Int, session: Session) {
    Text(libraryTitle(section, row), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    when (section) {
        "knowledge" -> Text(row.str("body").take(160), color = muted, maxLines = 2)
        "strain" -> Text(listOf(row.str("kind").words(), row.str("breeder")).filter { it.isNotBlank() }.joinToString(" · "), color = muted)
        "symptoms" -> {
            // The revision is passed along so that a new value loads the picture afresh.
            SignedPicture(gateway, "/api/grow_diary/symptoms/image/${row.str("id")}", libraryTitle(section, row), Modifier.height(120.dp), pictureRevision)
            StatusPill(if (row.optBoolean("verified")) "Verified" else "Needs review")
            if (symptomArchived(row, session.isDemo)) SmallLabel("IN THE OFFSITE ARCHIVE")
        }
        else -> Text(row.str("body").take(160), color = muted)
    }
}

/**
 * Demo sessions never show the archive label.
 */
internal fun symptomArchived(row: JSONObject, demo: Boolean) = !demo && row.optBoolean("archived")

@Composable
internal fun ArchivedPill(id: String, modifier: Modifier) = Box(modifier) { StatusPill("Archived") }

/** Loads an archived symptom picture back from the offsite archive and shows it afresh. */
internal suspend fun restoreSymptomPicture(
    gateway: Gateway, id: String, row: JSONObject, setDetail: (JSONObject) -> Unit, setSection: (String) -> Unit, setDetailKey: (String) -> Unit,
    setDetailError: (String) -> Unit, context: Context, setPictureRevision: (Int) -> Unit, setRefresh: (Int) -> Unit, setError: (String) -> Unit,
    busy: MutableState<Boolean>,
) {
    runCatching {
        gateway.call("offsite/restore", jsonOf("symptom_id" to id))
        asObject(gateway.call("symptoms/get", jsonOf("id" to id)))
    }.onSuccess {
        // The detail shows as not archived at once, without waiting for the list to reload.
        setDetail(it.put("archived", false)); setSection("symptoms"); setDetailKey(id); setDetailError("")
        // New values sign the picture's link again and reload the list.
        val stamp = (System.currentTimeMillis() % 1_000_000).toInt()
        setPictureRevision(stamp); setRefresh(stamp)
    }.onFailure { setError(plainError(it, "The picture could not be loaded back.")) }
    busy.value = false
}

@Composable
internal fun restoreButtonLabel(busy: MutableState<Boolean>) = Text(if (busy.value) "Loading…" else "Load the picture back")

@Composable
internal fun ColumnScope.subjectsCard(row: JSONObject, subjects: List<JSONObject>) {
    SmallLabel("PLANTS AND SPACES")
    // Subject ids are read as strings; names follow the order of the subject list, and no match
    // shows the placeholder.
    val ids = (0 until row.arr("subject_ids").length()).map { row.arr("subject_ids").optString(it) }
    val names = subjects.filter { it.str("id") in ids }.map { it.str("name") }
    Text(names.joinToString(", ").ifBlank { "Not linked to a plant" }, color = muted)
}

@Composable
internal fun notesText(row: JSONObject) = Text(row.str("notes"), style = MaterialTheme.typography.bodyMedium)

@Composable
internal fun ColumnScope.conditionsCard(conditions: JSONObject) {
    SmallLabel("CONDITIONS")
    DetailFields(conditions)
}

@Composable
internal fun verifyButtonLabel(row: JSONObject) = Text(if (row.optBoolean("verified")) "Mark as needing review" else "Mark as verified")

@Composable
internal fun ColumnScope.strainCard(row: JSONObject) {
    Text(row.str("name"), style = MaterialTheme.typography.titleLarge)
    // The row is copied through its text, so removing "name" and "notes" leaves the original row
    // untouched.
    DetailFields(JSONObject(row.toString()).apply { remove("name"); remove("notes") })
}

@Composable
internal fun strainNotes(row: JSONObject) = Text(row.str("notes").ifBlank { "No notes yet." }, style = MaterialTheme.typography.bodyLarge)

@Composable
internal fun recordHeader(row: JSONObject) = androidx.compose.foundation.layout.Column {
    Text(row.str("body"), style = MaterialTheme.typography.bodyLarge)
    // The creation time shows only when it is positive.
    if (row.optLong("created_ts") > 0) Text(prettyTime(row.optLong("created_ts")), color = muted, style = MaterialTheme.typography.bodySmall)
}

/** Only http(s) links with a host open from a record. */
internal fun sourceUrlValid(url: String) = Regex("^https?://[^/\\s@]+(/\\S*)?$", RegexOption.IGNORE_CASE).matches(url.trim())

@Composable
internal fun OpenSourceLabel() = Text("Open source")

@Composable
internal fun deleteLabel(section: String) = Text(deleteLabelText(section), color = MaterialTheme.colorScheme.error)
