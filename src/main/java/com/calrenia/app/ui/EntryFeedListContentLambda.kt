package com.calrenia.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.calrenia.app.data.Gateway
import kotlinx.coroutines.CoroutineScope

/**
 * hasMore and entryId are fixed when this object is built. The state holders, loadedPages and
 * scope are read each time the body runs.
 */
class EntryFeedListContentLambda(
    val hasMore: Boolean,
    val gateway: Gateway,
    val loadedPages: SnapshotStateMap<*, *>,
    val onLoad: (Any?) -> Any?,
    val feed: EntryFeed,
    val content: (Any?, Any?) -> Any?,
    val loading: MutableState<*>,
    val errorMessage: MutableState<*>,
    val refreshing: MutableState<*>,
    val selectedId: MutableState<*>,
    val sheetOpen: MutableState<*>,
    val deleting: MutableState<*>,
    val total: State<*>,
    val pageIndex: MutableIntState,
    val query: MutableState<*>,
    val entryId: String,
    val scope: CoroutineScope
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // Order must match entryFeedListContent exactly. Many arguments share the MutableState<*>
        // type, so a swap would still compile, and the last argument must be a LazyListScope.
        return entryFeedListContent(
            hasMore,
            gateway,
            loadedPages,
            onLoad,
            feed,
            content,
            loading,
            errorMessage,
            refreshing,
            selectedId,
            sheetOpen,
            deleting,
            total,
            pageIndex,
            query,
            entryId,
            scope,
            p1 as LazyListScope
        )
    }
}
