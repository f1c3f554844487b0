/*
 * Renders each Subject of the list as a top-level SpaceRow, with depth fixed at 0 and no phase
 * summary passed.
 */
package com.calrenia.app.ui.plants

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.calrenia.app.data.GardenStore
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.Subject

internal class SubjectSpaceRowItem(
    private val items: List<Subject>,
    private val gateway: Gateway,
    private val store: GardenStore,
    private val onOpenPlant: (Subject) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws from List.get.
        val subject = items[index]
        with(scope) {
            // onClick is remembered on the handler and the subject, so recomposition reuses the
            // same lambda while both stay unchanged.
            SpaceRow(
                gateway = gateway,
                store = store,
                subject = subject,
                depth = 0,
                phaseKind = null,
                onClick = remember(onOpenPlant, subject) { { onOpenPlant(subject) } },
                modifier = Modifier.animateItem(),
            )
        }
    }
}
