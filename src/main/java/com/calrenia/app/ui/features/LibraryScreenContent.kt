/*
 * Renders the body of one library record, choosing what to show from the current section: a
 * symptom picture with verification and restore controls, a strain card, or a generic record
 * header with knowledge tags and a linked subject. All screen state arrives as hoisted State
 * holders, so every write here, whether from button handlers or the coroutine launched for a
 * restore, changes state the caller also reads. Actions that talk to the gateway are guarded by
 * the shared busy flag and report failures through the shared error text.
 */
package com.calrenia.app.ui.features

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.calrenia.app.data.Gateway
import com.calrenia.app.data.Session
import com.calrenia.app.ui.ErrorCard
import com.calrenia.app.ui.SmallLabel
import com.calrenia.app.ui.StatusPill
import com.calrenia.app.ui.SurfaceCard
import com.calrenia.app.ui.arr
import com.calrenia.app.ui.jsonOf
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.obj
import com.calrenia.app.ui.str

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Draws the given row in the receiving column; the title is passed on as the picture's label.
 */
@Composable
internal fun ColumnScope.LibraryScreenContent(
    session: State<Session>,
    gateway: Gateway,
    scope: CoroutineScope,
    section: MutableState<String>,
    offset: MutableIntState,
    refresh: MutableIntState,
    pictureRevision: MutableIntState,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
    deleteConfirm: MutableState<Boolean>,
    subjects: MutableState<List<JSONObject>>,
    detailKey: MutableState<String>,
    detail: MutableState<JSONObject>,
    detailError: MutableState<String>,
    title: String,
    row: JSONObject,
    context: Context,
) {
    // The error card sits above every section's content, so a failed restore, verify or link open
    // surfaces in the same place.
    if (error.value.isNotBlank()) ErrorCard(error.value)
    if (section.value == "symptoms") {
        // The archived state depends on both the row and whether the session is a demo.
        val archived = symptomArchived(row, session.value.isDemo)
        Box {
            // Reading pictureRevision here ties the picture to that counter, which the restore
            // handler is given a setter for.
            SignedPicture(
                gateway,
                "/api/grow_diary/symptoms/image/${row.str("id")}",
                title,
                refresh = pictureRevision.intValue,
            )
            if (archived) ArchivedPill(row.str("id"), Modifier.align(Alignment.TopStart))
        }
        // An archived picture can be restored when the session's server supports it.
        if (archived && archiveRestoreSupported(session.value.version, session.value.isDemo)) {
            Text(
                "The picture file is in the offsite archive. A smaller preview is shown.",
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedButton(
                onClick = {
                    val id = row.str("id")
                    if (!busy.value) {
                        busy.value = true
                        error.value = ""
                        // Each setter lambda lets restoreSymptomPicture write one piece of screen
                        // state; busy is passed as the holder itself so the coroutine can clear
                        // it.
                        scope.launch { restoreSymptomPicture(gateway, id, row, { x -> detail.value = x }, { x -> section.value = x }, { x -> detailKey.value = x }, { x -> detailError.value = x }, context, { x -> pictureRevision.intValue = x }, { x -> refresh.intValue = x }, { x -> error.value = x }, busy) }
                    }
                },
                enabled = !busy.value,
                modifier = Modifier.testTag("symptom-restore-${row.str("id")}"),
            ) { restoreButtonLabel(busy) }
        }
        StatusPill(if (row.optBoolean("verified")) "Verified by grower" else "Needs verification")
        val sym = row.str("symptoms")
        Text(
            if (sym.isBlank()) "No symptom description yet." else sym,
            style = MaterialTheme.typography.bodyLarge,
        )
        SurfaceCard { subjectsCard(row, subjects.value) }
        if (row.str("notes").isNotBlank()) SelectionContainer { notesText(row) }
        val body = row.obj("conditions")
        // The conditions card appears only when the conditions object has at least one key.
        if (body.length() > 0) SurfaceCard { conditionsCard(body) }
        Text(
            "Verification records that a grower checked the label. Diagnosis confidence describes how certain the identification is.",
            color = muted,
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedButton(
            onClick = {
                val payload = jsonOf("id" to row.str("id"), "verified" to !row.optBoolean("verified"))
                mutate(scope, busy, gateway, offset, refresh, error, "symptoms/update", payload) { response ->
                    selectDetail(detail, section, detailKey, detailError, withListArchive(response, row))
                }
            },
            enabled = !busy.value,
        ) { verifyButtonLabel(row) }
    } else if (section.value == "strain") {
        SurfaceCard {
            strainCard(row)
        }
        SelectionContainer { strainNotes(row) }
    } else {
        SelectionContainer { recordHeader(row) }
        if (section.value == "knowledge") {
            val tags = row.arr("tags")
            // Tags are joined into one label, for example ["indoor", "pest"] becomes "indoor ·
            // pest"; an empty array shows no label.
            if (tags.length() > 0) SmallLabel((0 until tags.length()).joinToString(" · ") { tags.optString(it) })
            StatusPill(row.str("source_type", "user").words())
            // When no loaded subject has the row's subject_id, the "For" line is left out.
            val linked = subjects.value.find { it.str("id") == row.str("subject_id") }
            if (linked != null) Text("For ${linked.str("name")}", color = muted)
        }
    }
    // The button appears only for a non-blank URL that passes sourceUrlValid, and a false result
    // from openLink becomes a visible error.
    if (row.str("source_url").isNotBlank() && sourceUrlValid(row.str("source_url"))) {
        OutlinedButton({ if (!openLink(context, row.str("source_url"))) error.value = "This source link could not be opened." }) { OpenSourceLabel() }
    }
    // Strain rows get no delete action, and for other sections the button only raises the
    // confirmation flag.
    if (section.value != "strain") TextButton({ deleteConfirm.value = true }, enabled = !busy.value) { deleteLabel(section.value) }
}
