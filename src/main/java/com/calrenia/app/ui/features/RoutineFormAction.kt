package com.calrenia.app.ui.features

import androidx.compose.runtime.MutableState
import com.calrenia.app.data.Gateway
import kotlinx.coroutines.CoroutineScope

/**
 * Turns the form's states into a no-argument callback. Every state is MutableState<*>, so an
 * argument swapped in invoke would still compile.
 */
class RoutineFormAction(
    val firstState: MutableState<*>,
    val scope: CoroutineScope,
    val secondState: MutableState<*>,
    val gateway: Gateway,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>,
    val seventhState: MutableState<*>,
    val eighthState: MutableState<*>
) : () -> Unit {
    override fun invoke() = onRoutineFormAction(
        firstState, scope, secondState, gateway, thirdState, fourthState, fifthState, sixthState, seventhState,
        eighthState
    )
}
