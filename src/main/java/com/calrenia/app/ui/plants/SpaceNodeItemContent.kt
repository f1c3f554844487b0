/*
 * Renders the SpaceNode at a given index as a SpaceRow, passing its subject, its depth and the
 * phase summary looked up by subject id, with item placement animated by the lazy list.
 */
package com.calrenia.app.ui.plants

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.calrenia.app.data.GardenStore
import com.calrenia.app.data.Gateway

internal class SpaceNodeItemContent(
    private val items: List<SpaceNode>,
    private val gateway: Gateway,
    private val store: GardenStore,
    private val phases: Map<String, PhaseSummary>,
    private val onOpenPlant: (SpaceNode) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val subject = item.subject
        val depth = item.depth
        with(scope) {
            // The click lambda is remembered keyed on the handler and the node, so it is rebuilt
            // only when either of them changes.
            SpaceRow(
                gateway = gateway,
                store = store,
                subject = subject,
                depth = depth,
                phaseKind = phases[subject.id],
                onClick = remember(onOpenPlant, item) { { onOpenPlant(item) } },
                modifier = Modifier.animateItem(),
            )
        }
    }
}
