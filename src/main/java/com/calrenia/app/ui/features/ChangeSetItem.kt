/*
 * Renders one change set in a lazy list as a ChangeSetCard. It passes the shared mutating flag and
 * a remembered callback that sends the chosen action name, with the change set, to
 * state.changeSet.
 */
package com.calrenia.app.ui.features

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

class ChangeSetItem(
    private val items: List<Any?>,
    private val state: AssistantState,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val changeSet = items[index] as JSONObject
        val mutating = state.mutating
        val action =
            remember(state, changeSet) {
                changeSetAction(state, changeSet)
            }
        ChangeSetCard(changeSet, mutating, action)
    }
}

/** A change set's Apply / Discard / Revert, sent as changes/{action}. */
internal fun changeSetAction(state: AssistantState, changeSet: JSONObject): (String) -> Unit =
    { action -> state.changeSet(changeSet, action) }
