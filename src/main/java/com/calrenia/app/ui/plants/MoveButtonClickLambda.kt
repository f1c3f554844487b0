package com.calrenia.app.ui.plants

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calrenia.app.data.GardenStore
import com.calrenia.app.data.Gateway
import kotlinx.coroutines.CoroutineScope

/**
 * Binds the values moveButtonClick needs so a click can run it with no arguments.
 */
class MoveButtonClickLambda(
    val scope: CoroutineScope,
    val state: MutableState<Boolean>,
    val gateway: Gateway,
    val text: String,
    val flag: Boolean,
    val store: GardenStore,
    val otherText: String,
    val intState: MutableIntState,
    val otherState: MutableState<String?>
) : Function0<Any?> {
    override fun invoke(): Any? {
        // Order matters: the two strings share a type, so swapping them compiles silently.
        return moveButtonClick(
            scope,
            state,
            gateway,
            text,
            flag,
            store,
            otherText,
            intState,
            otherState
        )
    }
}
