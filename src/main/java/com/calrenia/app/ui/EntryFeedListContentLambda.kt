package com.calrenia.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.Subject

/**
 * The feed is read each time the body runs; the subjects are fixed when this object is built.
 */
internal class EntryFeedListContentLambda(
    val header: @Composable () -> Unit,
    val feed: EntryFeed,
    val gateway: Gateway,
    val subjects: List<Subject>,
    val retry: MutableIntState,
    val loadMore: () -> Unit,
    val onOpen: (String) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(p1: LazyListScope) =
        entryFeedListContent(header, feed, gateway, subjects, retry, loadMore, onOpen, p1)
}
