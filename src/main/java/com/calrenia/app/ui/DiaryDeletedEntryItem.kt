/*
 * Renders one row of a lazy list of deleted diary entries as a DeletedEntryCard with the list's
 * item animation. The card's callback builds a RestoreEventAction for that entry, with the shared
 * revision counter and error state, and invokes it.
 */
package com.calrenia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.Subject
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class DiaryDeletedEntryItem(private val items: List<JSONObject>, private val scope: CoroutineScope, private val gateway: Gateway, private val subjects: State<List<Subject>>, private val localRevision: MutableIntState, private val modeError: MutableState<String?>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        DeletedEntryCard(entry, subjects.value, with(scope) { Modifier.animateItem() }) {
            // The qualified reference picks the coroutine scope field, because the plain name
            // scope here is the LazyItemScope parameter.
            RestoreEventAction(this@DiaryDeletedEntryItem.scope, gateway, entry, localRevision, modeError)()
        }
    }
}
