package com.calrenia.app.ui.features

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calrenia.app.data.Gateway
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Holds the row and shared states so the item callback can forward them, with the tapped item, to
 * onRoutineItemAction.
 */
class RoutineItemAction(
    val row: JSONObject,
    val firstState: MutableState<*>,
    val scope: CoroutineScope,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val gateway: Gateway,
    val revision: MutableIntState
) : (JSONObject) -> Unit {
    override fun invoke(item: JSONObject) =
        onRoutineItemAction(row, firstState, scope, secondState, thirdState, gateway, revision, item)
}
