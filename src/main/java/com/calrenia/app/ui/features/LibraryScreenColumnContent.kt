/*
 * Draws the Library page body (section chips, search box, per-section filters, status cards,
 * result list and paging) entirely from state holders passed in by the caller. The class keeps no
 * state of its own: every user action writes those holders, and the data they drive is supplied
 * from outside. Actions that need fresh data either move offset or the filters, or increment
 * refresh. Restore and detail loading run in the caller's coroutine scope and set busy, which
 * disables the chips, the export button, the restore button and row taps. Paging steps by 50 rows
 * for notes and by 60 rows for every other section.
 */
package com.calrenia.app.ui.features

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.NavigateBefore
import androidx.compose.material.icons.automirrored.outlined.NavigateNext
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.calrenia.app.data.Gateway
import com.calrenia.app.data.Session
import com.calrenia.app.ui.EmptyState
import com.calrenia.app.ui.ErrorCard
import com.calrenia.app.ui.success
import com.calrenia.app.ui.LoadingCard
import com.calrenia.app.ui.SurfaceCard
import com.calrenia.app.ui.arr
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.objects
import com.calrenia.app.ui.str

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

// Page body of the Library screen: section chips, search field, filters, results and paging.
internal class LibraryScreenColumnContent(
    private val section: MutableState<String>,
    private val query: MutableState<String>,
    private val offset: MutableIntState,
    private val search: MutableState<String>,
    private val memorySubject: MutableState<String>,
    private val filterSubject: MutableState<String>,
    private val filterCategory: MutableState<String>,
    private val filterSource: MutableState<String>,
    private val exportDialog: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val rows: MutableState<List<JSONObject>>,
    private val error: MutableState<String>,
    private val refresh: MutableIntState,
    private val subjects: MutableState<List<JSONObject>>,
    private val taxonomy: MutableState<JSONObject>,
    private val filterVerified: MutableState<String>,
    private val notice: MutableState<String>,
    private val restoreId: MutableState<String>,
    private val scope: CoroutineScope,
    private val gateway: Gateway,
    private val loading: MutableState<Boolean>,
    private val detailKey: MutableState<String>,
    private val detail: MutableState<JSONObject>,
    private val detailError: MutableState<String>,
    private val pictureRevision: MutableIntState,
    private val session: State<Session>,
    private val more: MutableState<Boolean>
) {
    /**
     * Invoking the instance renders the whole body, so the caller uses it like a composable
     * function; each read of a delegated state below subscribes this call to recomposition when
     * that holder changes.
     */
    @Composable
    operator fun invoke() {
                    // Holders this body writes are bound with var so assignments go straight into
                    // the shared MutableState; the val bindings further down are only read here.
                    var section by this.section
                    var query by this.query
                    var offset by this.offset
                    var search by this.search
                    var memorySubject by this.memorySubject
                    var filterSubject by this.filterSubject
                    var filterCategory by this.filterCategory
                    var filterSource by this.filterSource
                    var exportDialog by this.exportDialog
                    var busy by this.busy
                    var rows by this.rows
                    var error by this.error
                    var refresh by this.refresh
                    val subjects by this.subjects
                    val taxonomy by this.taxonomy
                    var filterVerified by this.filterVerified
                    var notice by this.notice
                    var restoreId by this.restoreId
                    val loading by this.loading
                    val pictureRevision by this.pictureRevision
                    val session by this.session
                    val more by this.more
                    // Section chips scroll sideways so all four fit on narrow screens; each pair
                    // is the section key stored in section and its visible label.
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        listOf("knowledge" to "Notes",
                            "strain" to "Strains",
                            "symptoms" to "Symptoms",
                            "memory" to "Memories").forEach { (k, l) ->
                            FilterChip(
                                section == k,
                                {
                                    // Switching section clears the typed text, the committed
                                    // search, paging and old rows and errors, so results from one
                                    // section never show under another section's chip; refresh is
                                    // not bumped here.
                                    section = k; query = ""; search = ""; offset = 0; rows =
                                    emptyList(); error = ""
                                },
                                { ChipLabel(l) },
                                enabled = !busy
                            )
                        }
                    }
                    // query holds the live typed text, while search holds the committed term;
                    // typing alone changes only query.
                    OutlinedTextField(
                        query,
                        { query = it },
                        Modifier
                            .fillMaxWidth(),
                        placeholder = {
                            Text(
                                when (section) {
                                    "knowledge" -> "Search notes"
                                    "strain" -> "Search strains"
                                    "symptoms" -> "Search symptom photos"
                                    else -> "Search memories"
                                }
                            )
                        },
                        leadingIcon = { Icon(Icons.Outlined.Search, null) },
                        trailingIcon = {
                            Row {
                                // Reset clears both the typed and the committed text, returns to
                                // the first page and increments refresh, so a reload is requested
                                // even when offset and search were already empty.
                                IconButton({
                                    query = "";
                                    search = ""; offset = 0; error = ""; refresh++
                                }) {
                                    Icon(
                                        Icons.Outlined.Close,
                                        "Reset"
                                    )
                                }; IconButton({
                                // Only the symptoms section has a length limit: a 201-character
                                // query sets this message, while 200 characters or fewer clears
                                // any earlier error. The same check drives isError and the
                                // keyboard Search action below.
                                error = if (section == "symptoms" && query.length > 200)
                                    "Use 200 characters or fewer." else "";
                                // The committed term is trimmed, so typing "  basil " searches for
                                // "basil"; offset returns to 0 because a new term starts from the
                                // first page.
                                search = query.trim();
                                offset = 0;
                                refresh++
                            }) { Icon(Icons.Outlined.Search, "Search") }
                            }
                        },
                        isError = section == "symptoms" && query.length > 200,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = {
                            error = if (section == "symptoms" && query.length > 200)
                                "Use 200 characters or fewer." else "";
                            search = query.trim();
                            offset = 0;
                            refresh++
                        }),
                        singleLine = true
                    )
                    // Memories get their own subject picker, separate from the plant or space
                    // filter used by notes and symptom photos.
                    if (section == "memory") {
                        // The empty id comes first and stands for whole-garden memories; each
                        // subject contributes its id as the stored value and its name as the
                        // label.
                        ChoiceField(
                            "Recall memories",
                            memorySubject,
                            listOf("" to "Whole-garden memories") +
                                subjects.map { str(it, "id") to str(it, "name") }) {
                            // A new subject discards both the committed and the typed search and
                            // returns to the first page, so earlier text is not carried over to
                            // another plant's memories.
                            memorySubject = it; search =
                            ""; query = ""; offset = 0
                        }
                        Text(
                            "A plant’s memories include relevant strain, zone, and whole-garden notes.",
                            color = muted,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Notes and Symptom photos share one plant/space filter; for notes it is
                    // only shown while no text search is active.
                    if (section == "knowledge" && search.isBlank() || section == "symptoms") {
                        // The empty id means no subject restriction; picking a subject changes
                        // only filterSubject and offset.
                        ChoiceField(
                            "Plant or space",
                            filterSubject,
                            listOf("" to "All plants and spaces") +
                                subjects.map { str(it, "id") to str(it, "name") }) {
                            // A filter change always returns to the first page, so an offset from
                            // the earlier, longer result set cannot point past the end of the
                            // narrower one.
                            filterSubject = it; offset = 0
                        }
                    }
                    if (section == "symptoms") {
                        // Category choices come from the taxonomy object's categories list, and an
                        // empty id means all categories.
                        val cats = objects(arr(taxonomy, "categories"))
                        ChoiceField(
                            "Category", filterCategory, listOf("" to "All categories") +
                                    cats.map { str(it, "id") to str(it, "name") }) {
                            filterCategory = it; offset = 0
                        }
                        Row(
                            Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // The verified filter holds one of three string keys, and the empty
                            // key means no label filter; like the other filters, it resets offset
                            // to 0.
                            listOf(
                                "" to "All labels",
                                "verified" to "Verified",
                                "unverified" to "Needs review"
                            ).forEach { (k, l) ->
                                FilterChip(
                                    filterVerified == k,
                                    { filterVerified = k; offset = 0 },
                                    { ChipLabel(l) })
                            }
                        }
                        // Photo sources come from the same taxonomy object, under its sources
                        // list.
                        val srcs = objects(arr(taxonomy, "sources"))
                        ChoiceField(
                            "Photo source", filterSource, listOf("" to "All sources") +
                                    srcs.map { str(it, "id") to str(it, "name") }) {
                            filterSource = it; offset = 0
                        }
                        // The button only sets exportDialog; the dialog itself and the export are
                        // handled wherever that flag is read. The test tag lets UI tests find the
                        // button.
                        TextButton(
                            { exportDialog = true },
                            Modifier.testTag("symptom-export"),
                            enabled = !busy
                        ) { Text("Export filtered ZIP") }
                    }
                    // Retrying from the error card increments refresh and leaves the query,
                    // filters and offset as they are.
                    if (error.isNotBlank()) {
                        ErrorCard(error) { refresh++ }
                    }
                    // notice carries a success message, such as the one set after a restore, and
                    // shows only while it is non-blank.
                    if (notice.isNotBlank()) {
                        SurfaceCard {
                            Text(
                                notice,
                                color = success,
                                style = MaterialTheme.typography.titleSmall
                            )
                        }
                    }
                    // The restore card shows while restoreId holds an id; clearing that id after a
                    // successful restore removes the card.
                    if (restoreId.isNotBlank()) {
                        SurfaceCard {
                            Text(
                                "This older journal is recoverable.",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold
                            ); Text(
                            "Restore it to the dated list and search index without editing earlier entries.",
                            color = muted
                        )
                            Button({
                                // busy is set before the coroutine launches, so the button and the
                                // rest of the busy-gated controls disable on the same click and a
                                // second tap cannot start a duplicate restore.
                                busy = true; scope.launch {
                                    error = ""; try {
                                        // If this call throws, the catch below runs and restoreId,
                                        // notice and offset stay unchanged, so the card remains
                                        // for another attempt.
                                        restoreJournalItem(gateway, restoreId)
                                        // After success the list returns to its first page and
                                        // refresh is incremented, so the restored entry can appear
                                        // among the dated items.
                                        restoreId = ""; notice = "Journal entry restored."
                                        offset =
                                            0; refresh++
                                    } catch (e: Throwable) {
                                        // An exception with no message falls back to a fixed text,
                                        // so the error card is never blank.
                                        error = e.message ?: "Could not restore."
                                    } finally {
                                        // finally clears busy on both success and failure, so the
                                        // controls never stay disabled after a restore attempt.
                                        busy = false
                                    }
                                }
                            }, enabled = !busy) { Text("Restore entry") }
                        }
                    }
                    // While loading is true the placeholder card replaces the results, so the
                    // empty state and stale rows are hidden.
                    if (loading) {
                        LoadingCard()
                    } else {
                        // The empty state appears only when no error is shown, and its wording
                        // depends on whether a committed search produced zero rows or the section
                        // simply has none.
                        if (rows.isEmpty() && error.isBlank()) EmptyState(
                            if (search.isBlank()) "No items" else "No results",
                            if (search.isBlank()) "Tap + to add an item." else "Try a different word or a shorter phrase.",
                            Icons.Outlined.MenuBook
                        )
                        // Taps do nothing while busy. Memory rows open through selectDetail
                        // without a coroutine, because the row itself is passed to it, while other
                        // sections fetch detail through loadDetail.
                        rows.forEach { row ->
                            SurfaceCard(
                                onClick = {
                                    if (!busy) if (section == "memory") selectDetail(
                                        this@LibraryScreenColumnContent.detail,
                                        this@LibraryScreenColumnContent.section,
                                        this@LibraryScreenColumnContent.detailKey,
                                        this@LibraryScreenColumnContent.detailError,
                                        row
                                    ) else {
                                        // busy is set before launching, and the holders
                                        // themselves, not their current values, are passed to
                                        // loadDetail, so it can write detail, detailKey,
                                        // detailError, error and busy.
                                        busy = true; scope.launch {
                                            loadDetail(
                                                gateway,
                                                row,
                                                this@LibraryScreenColumnContent.section,
                                                this@LibraryScreenColumnContent.detail,
                                                this@LibraryScreenColumnContent.detailKey,
                                                this@LibraryScreenColumnContent.detailError,
                                                this@LibraryScreenColumnContent.error,
                                                this@LibraryScreenColumnContent.busy
                                            )
                                        }
                                    }
                                }) {
                                // pictureRevision and session are passed through unchanged to
                                // RowCard for drawing each row.
                                RowCard(row, section, gateway, pictureRevision, session)
                            }
                        }
                    }
                    // The progress bar tracks busy, which covers restore and detail actions, and
                    // is separate from the loading card.
                    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                    // Paging buttons appear only when there is an earlier page (offset above 0) or
                    // more says a further page exists.
                    if (offset > 0 || more) Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        OutlinedButton(
                            {
                                // The step back is clamped at 0: in strains, an offset of 40 minus
                                // 60 gives -20, which becomes 0.
                                offset = (offset - if (section == "knowledge") 50 else 60).coerceAtLeast(0)
                            },
                            Modifier.weight(1f),
                            enabled = !loading && offset > 0
                        ) { LabelIcon(Icons.AutoMirrored.Outlined.NavigateBefore, "Older") }
                        OutlinedButton({
                            // The forward step has no upper bound here; the button is enabled only
                            // while more is true and nothing is loading.
                            offset += if (section == "knowledge") 50 else 60
                        }, Modifier.weight(1f), enabled = !loading && more) {
                            LabelIcon(
                                Icons.AutoMirrored.Outlined.NavigateNext,
                                "Newer"
                            )
                        }
                    }
                    // For a notes search, exactly 20 returned rows triggers the hint, which tells
                    // the user that at most 20 matches are listed and a narrower search may be
                    // needed.
                    if (section == "knowledge" && search.isNotBlank() && rows.size == 20) Text(
                        "Showing up to 20 matches. Use a more specific search to narrow the results.",
                        color = muted,
                        style = MaterialTheme.typography.bodySmall
                    )
    }
}
