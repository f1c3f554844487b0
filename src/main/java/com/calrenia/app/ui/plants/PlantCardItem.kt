/*
 * Renders the plant card for one list index inside a lazy list item scope. The subject comes from
 * the fixed items list. The location is recomputed from the current subjects and placements state
 * values on every composition, and reading those values subscribes this composition to them, so a
 * change to either recomposes the card.
 */
package com.calrenia.app.ui.plants

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.calrenia.app.data.GardenStore
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.Placement
import com.calrenia.app.data.Subject

internal class PlantCardItem(
    private val subjects: State<List<Subject>>,
    private val items: List<Subject>,
    private val placements: State<Map<String, List<Placement>>>,
    private val gateway: Gateway,
    private val store: GardenStore,
    private val phases: Map<String, PhaseSummary>,
    private val onAddEntry: ((Subject) -> Unit)?,
    private val onOpenPlant: (Subject) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val subject = items[index]
        with(scope) {
            val cardMod = Modifier.animateItem()
            val location = locationPath(subject.id, subjects.value, placements.value)
            // Both click lambdas are remembered per handler and subject, so the card gets the same
            // instance across recompositions. onAddEntry stays null when no handler was given.
            PlantCard(
                gateway = gateway,
                store = store,
                subject = subject,
                phaseKind = phases[subject.id],
                location = location,
                onAddEntry = onAddEntry?.let { handler -> remember(handler, subject) { { handler(subject) } } },
                onClick = remember(onOpenPlant, subject) { { onOpenPlant(subject) } },
                modifier = cardMod,
            )
        }
    }
}
