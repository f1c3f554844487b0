/*
 * Binds one routine row, shared states, scope, gateway and revision counter into a (JSONObject) ->
 * Unit callback that forwards them, plus the item given at call time, to onRoutineItemAction.
 */
package com.calrenia.app.ui.features

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calrenia.app.data.Gateway
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class RoutineItemAction(
    val row: JSONObject,
    val busyState: MutableState<*>,
    val scope: CoroutineScope,
    val resultState: MutableState<*>,
    val errorState: MutableState<*>,
    val gateway: Gateway,
    val revision: MutableIntState
) : (JSONObject) -> Unit {
    /**
     * row is fixed at construction while item comes from each caller.
     */
    override fun invoke(item: JSONObject) =
        onRoutineItemAction(row, busyState, scope, resultState, errorState, gateway, revision, item)
}
