/*
 * Wraps diaryGridContent as a LazyGridScope receiver: the constructor captures its arguments, and
 * each call forwards them along with the scope it receives.
 */
package com.calrenia.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calrenia.app.data.Gateway
import org.json.JSONObject

internal class DiaryGridContentLambda(
    val header: @Composable () -> Unit,
    val photos: List<JSONObject>,
    val retry: MutableIntState,
    val filterSubject: MutableState<String>,
    val loading: Boolean,
    val errorMessage: String?,
    val gateway: Gateway,
    val openEntry: (String) -> Unit,
) : (LazyGridScope) -> Unit {
    /**
     * Photos, loading and errorMessage stay as they were captured when this object was built.
     */
    override fun invoke(p1: LazyGridScope) =
        diaryGridContent(header, photos, retry, filterSubject, loading, errorMessage, gateway, openEntry, p1)
}
