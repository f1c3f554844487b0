package com.calrenia.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.Subject
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Holds the deleted-entries list state and callbacks for diaryListContent. The rows are fixed when
 * this object is built, while the state holders are read live.
 */
internal class DiaryListContentLambda(
    val header: @Composable () -> Unit,
    val gateway: Gateway,
    val entries: List<JSONObject>,
    val loading: Boolean,
    val subjects: State<List<Subject>>,
    val localRevision: MutableIntState,
    val modeError: MutableState<String?>,
    val scope: CoroutineScope,
) : (LazyListScope) -> Unit {
    override fun invoke(p1: LazyListScope) =
        diaryListContent(header, gateway, entries, loading, subjects, localRevision, modeError, scope, p1)
}
