package com.calrenia.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calrenia.app.data.Gateway

/**
 * Holds the list state and callbacks for diaryListContent. count is fixed when this object is
 * built, while the state holders are read live.
 */
class DiaryListContentLambda(
    val content: (Any?, Any?) -> Any?,
    val gateway: Gateway,
    val count: Int,
    val entries: MutableState<*>,
    val filter: MutableState<*>,
    val sheetOpen: MutableState<*>,
    val onOpen: (Any?) -> Any?,
    val expanded: MutableState<*>,
    val pending: MutableState<*>,
    val total: State<*>,
    val selected: MutableState<*>,
    val position: MutableIntState,
    val hasMore: State<*>
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // The cast throws unless the argument is a LazyListScope, so this only works as lazy list
        // content.
        return diaryListContent(
            content,
            gateway,
            count,
            entries,
            filter,
            sheetOpen,
            onOpen,
            expanded,
            pending,
            total,
            selected,
            position,
            hasMore,
            p1 as LazyListScope
        )
    }
}
