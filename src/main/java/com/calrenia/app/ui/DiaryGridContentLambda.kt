package com.calrenia.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calrenia.app.data.Gateway

/**
 * Captures everything diaryGridContent needs, so the grid body can be handed over as a function of
 * the grid scope alone.
 */
class DiaryGridContentLambda(
    val content: (Any?, Any?) -> Any?,
    val selectedTab: MutableState<*>,
    val selectedIndex: MutableIntState,
    val dialogOpen: MutableState<*>,
    val loading: MutableState<*>,
    val errorMessage: MutableState<*>,
    val query: MutableState<*>,
    val gateway: Gateway,
    val onSelected: (Any?) -> Any?
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // A non-LazyGridScope argument, including null, makes this cast throw.
        return diaryGridContent(
            content,
            selectedTab,
            selectedIndex,
            dialogOpen,
            loading,
            errorMessage,
            query,
            gateway,
            onSelected,
            p1 as LazyGridScope
        )
    }
}
