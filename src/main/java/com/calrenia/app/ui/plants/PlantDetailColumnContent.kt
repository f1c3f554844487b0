/*
 * Renders the body of a plant or space detail screen into a caller's Column, as a class that holds
 * every input and is then called like a composable. The caller owns all the state objects. This
 * code reads loading, events, history, subjects and placements, and writes only retry and archive
 * itself, handing edit and move to child sections. Output runs top-down: the header, an optional
 * error, then either a loading card and an early stop, or the media, pills, description, sections,
 * action buttons, space contents, recent entries, history and the archive button.
 */
package com.calrenia.app.ui.plants

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.Grass
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.calrenia.app.data.GardenStore
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.LatestPhoto
import com.calrenia.app.data.Placement
import com.calrenia.app.data.Subject
import com.calrenia.app.ui.EmptyState
import com.calrenia.app.ui.EntryCard
import com.calrenia.app.ui.ErrorCard
import com.calrenia.app.ui.LoadingCard
import com.calrenia.app.ui.MediaPhoto
import com.calrenia.app.ui.PageHeader
import com.calrenia.app.ui.SectionTitle
import com.calrenia.app.ui.SurfaceCard
import com.calrenia.app.ui.ink
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.str
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgShapes
import com.calrenia.app.ui.theme.RgType
import org.json.JSONObject

/**
 * Bundles the detail screen's inputs so a single call can emit them into a ColumnScope; id stays
 * separate from subject because subject can still be null while loading, yet id keys new entries
 * and the child-parent match.
 */
internal class PlantDetailColumnContent(
    private val subject: Subject?,
    private val onBack: () -> Unit,
    private val photo: LatestPhoto?,
    private val gateway: Gateway,
    private val onAddEntry: (String) -> Unit,
    private val id: String,
    private val onAskAssistant: (() -> Unit)?,
    private val noun: String,
    private val edit: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val retry: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val phase: PhaseSummary?,
    private val move: MutableState<Boolean>,
    private val subjects: State<List<Subject>>,
    private val placements: State<Map<String, List<Placement>>>,
    private val byId: Map<String, Subject>,
    private val store: GardenStore,
    private val phases: Map<String, PhaseSummary>,
    private val events: MutableState<List<JSONObject>>,
    private val onOpenEntry: (String) -> Unit,
    private val history: MutableState<List<JSONObject>>,
    private val archive: MutableState<Boolean>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(column: ColumnScope) = with(column) {
        PageHeader(
            title = subject?.name ?: "Plant",
            subtitle = subject?.let { it.strain.ifBlank { kindName(it.kind) } }.orEmpty(),
            onBack = onBack,
            trailing = {
                PlantDetailEditButton(edit = edit, subject = subject, noun = noun)
            },
        )
        // The card's retry action only bumps the retry counter; reloading depends on whatever
        // observes that counter.
        error.value?.let { message ->
            ErrorCard(message) { retry.intValue++ }
        }
        // The spinner appears only before a subject exists, so a reload with a known subject keeps
        // the old content on screen; an error card above it still shows.
        if (loading.value && subject == null) {
            LoadingCard()
            return@with
        }
        // Not loading and still no subject means only the header and any error are drawn.
        val detail = subject ?: return@with
        // No else branch: a non-plant subject without a photo gets no image area at all.
        when {
            photo != null -> MediaPhoto(
                gateway = gateway,
                archiveId = photo.id,
                modifier = Modifier.fillMaxWidth().height(230.dp),
                source = "archive",
                description = detail.name,
                clip = RgShapes.lg,
                thumbnail = photo.archived,
            )
            // Fixed-height placeholder shown only for plants with no latest photo.
            detail.isPlant -> Box(
                Modifier
                    .fillMaxWidth()
                    .height(150.dp)
                    .clip(RgShapes.lg)
                    .background(RgColors.surface2),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Icon(
                        Icons.Outlined.Grass,
                        contentDescription = null,
                        tint = RgColors.ink3,
                        modifier = Modifier.size(36.dp),
                    )
                    Text("No photos", style = RgType.monoSmall)
                }
            }
        }
        // Pills wrap onto further rows when they exceed the width.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            PlantPillsContent(detail, phase)
        }
        if (detail.description.isNotBlank()) {
            Text(
                detail.description,
                modifier = Modifier.testTag("plant-description-text"),
                color = ink,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        // The location section gets the move flag and the live subjects and placements, so it can
        // change move state and see current placement data.
        SurfaceCard {
            PlantDetailLocationSection(id, detail, move, subjects, placements, noun)
        }
        if (detail.isPlant) {
            SurfaceCard { PlantDetailPhaseSection(phase, detail) }
        }
        // Archived subjects get no add-entry button; the callback receives this screen's id, not
        // the subject object.
        if (!detail.isArchived) {
            Button(
                onClick = { onAddEntry(id) },
                modifier = Modifier.fillMaxWidth().testTag("plant-add-entry"),
                shape = RgShapes.sm,
                colors = ButtonDefaults.buttonColors(
                    containerColor = RgColors.crimson,
                    contentColor = RgColors.onAccent,
                ),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            ) { PlantDetailAddEntryContent(noun) }
        }
        // The assistant button exists only when a callback was supplied.
        onAskAssistant?.let { action ->
            OutlinedButton(
                onClick = action,
                modifier = Modifier.fillMaxWidth().testTag("plant-assistant"),
                shape = RgShapes.sm,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                content = { PlantDetailAssistantContent() },
            )
        }
        // A space lists its direct, non-archived children, found by resolving each subject's
        // parent through parentOf and matching this id. Sorting lowercases names, so "basil" and
        // "Aloe" order as Aloe, basil. The list is rebuilt on every recomposition.
        if (!detail.isPlant) {
            val contents = subjects.value
                .filter { !it.isArchived && parentOf(it.id, placements.value, byId)?.id == id }
                .sortedBy { it.name.lowercase() }
            SectionTitle("Contents")
            if (contents.isEmpty()) {
                Text(
                    "Nothing is placed here.",
                    color = muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else contents.forEach { child ->
                SpaceRow(
                    gateway = gateway,
                    store = store,
                    subject = child,
                    depth = 0,
                    phaseKind = phases[child.id],
                    onClick = null,
                )
            }
        }
        SectionTitle("Recent entries")
        // Entries are shown in the order the events list holds them; nothing here sorts or limits
        // them.
        if (events.value.isEmpty()) EmptyState(
            "No entries",
            "Add an entry for this $noun.",
            Icons.Outlined.AutoStories,
        ) else events.value.forEach { entry ->
            EntryCard(
                gateway = gateway,
                entry = entry,
                subjects = subjects.value,
                onClick = { onOpenEntry(entry.str("id")) },
            )
        }
        // The placement history heading and card are left out entirely when history is empty.
        if (history.value.isNotEmpty()) {
            SectionTitle("Placement history")
            SurfaceCard { PlantHistoryRows(history, byId) }
        }
        // Shown whether or not the subject is archived; clicking only sets the archive flag, and
        // acting on it is left to the owner of that state.
        TextButton(
            onClick = { archive.value = true },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.textButtonColors(contentColor = muted),
        ) { ArchiveButtonContent(detail, noun) }
    }
}
