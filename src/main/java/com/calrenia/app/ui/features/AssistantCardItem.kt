/*
 * Renders one assistant card in a lazy list. The entry at the given index is cast to a JSONObject
 * and drawn inside a SurfaceCard through AssistantCardBody, together with the shared state.
 */
package com.calrenia.app.ui.features

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calrenia.app.ui.SurfaceCard
import org.json.JSONObject

class AssistantCardItem(
    private val items: List<Any?>,
    private val state: AssistantState,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val card = items[index] as JSONObject
        SurfaceCard {
            AssistantCardBody(card, state)
        }
    }
}
