/*
 * Bundles the routine form's states, coroutine scope and gateway into a no-argument function
 * object, so it can be passed where a () -> Unit callback is expected; each call hands all ten
 * values to onRoutineFormAction.
 */
package com.calrenia.app.ui.features

import androidx.compose.runtime.MutableState
import com.calrenia.app.data.Gateway
import kotlinx.coroutines.CoroutineScope

class RoutineFormAction(
    val titleState: MutableState<*>,
    val scope: CoroutineScope,
    val instructionState: MutableState<*>,
    val gateway: Gateway,
    val kindState: MutableState<*>,
    val timeState: MutableState<*>,
    val selectedIdState: MutableState<*>,
    val editorState: MutableState<*>,
    val busyState: MutableState<*>,
    val errorState: MutableState<*>
) : () -> Unit {
    override fun invoke() = onRoutineFormAction(
        titleState, scope, instructionState, gateway, kindState, timeState, selectedIdState, editorState, busyState,
        errorState
    )
}
