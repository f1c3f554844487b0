/*
 * Builds the grow screen's lazy-list content as a plain function object. The constructor captures
 * the state, section data, view, callbacks and flag. When the object is invoked with a
 * LazyListScope, it forwards all of these, plus that scope, to growLazyListContent.
 */
package com.calrenia.app.ui.grow

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import com.calrenia.app.data.Gateway

class GrowScreenLazyListLambda(
    private val state: GrowState,
    private val sections: GrowSections,
    private val view: TentView,
    private val step: (String, Int) -> Unit,
    private val viewModel: GrowViewModel,
    private val onOpenHistory: (String, String) -> Unit,
    private val toggle: (String) -> Unit,
    private val item: @Composable LazyItemScope.() -> Unit,
    private val onAction: (String, () -> Unit) -> Unit,
    private val gateway: Gateway?,
    private val onSelect: (FanView) -> Unit,
    private val flag: Boolean,
) : (LazyListScope) -> Unit {
    /**
     * The receiving scope is passed as the final argument, and the constructor values follow in
     * their declared order with nothing added or dropped.
     */
    override fun invoke(p1: LazyListScope) {
        growLazyListContent(
            state,
            sections,
            view,
            step,
            viewModel,
            onOpenHistory,
            toggle,
            item,
            onAction,
            gateway,
            onSelect,
            flag,
            p1,
        )
    }
}
