/*
 * Copies saved values back into Compose state holders, ties two shared screen states to the host
 * lifecycle, and turns file-pick and keyboard events into state writes. restoreState makes its
 * writes in a fixed order. observeLifecycle reports resume and pause under one token per call and
 * clears that status on dispose. onFilePicked takes the pending name before it launches the save
 * coroutine. The two keyboard helpers write a Boolean holder and then hide the keyboard.
 */
package com.calrenia.app.ui.features

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.calrenia.app.data.Gateway
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Helpers for the assistant conversation screen: small state readers and writers,
// plus the callbacks that restore state, observe the lifecycle, save a picked file
// and hide the keyboard.

private fun getFlag5(state: MutableState<Boolean>) = state.value

private fun setFlag6(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getText9(state: MutableState<String>) = state.value

private fun getText13(state: MutableState<String>) = state.value

private fun getText17(state: MutableState<String>) = state.value

private fun getText21(state: MutableState<String>) = state.value

private fun getLong25(state: MutableLongState) = state.longValue

private fun getFlag29(state: MutableState<Boolean>) = state.value

private fun setFlag30(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getText33(state: MutableState<String>) = state.value

private fun getItems37(state: MutableState<List<String>>) = state.value

private fun getItems41(state: MutableState<List<String>>) = state.value

private fun getItems45(state: MutableState<List<String>>) = state.value

private fun getTimestamps49(state: MutableState<List<Long>>) = state.value

private fun getItems53(state: MutableState<List<String>>) = state.value

private fun getItems57(state: MutableState<List<String>>) = state.value

/**
 * Each saved value pairs with its holder by position in the calls below, not by name: recentItems
 * goes to archiveState and archivedItems goes to effortState.
 */
private fun restoreState(
    inputText: String,
    titleText: String,
    subtitleText: String,
    hintText: String,
    durationMillis: Long,
    visible: Boolean,
    gateway: Gateway,
    items: List<String>,
    recentItems: List<String>,
    archivedItems: List<String>,
    timestamps: List<Long>,
    pendingItems: List<String>,
    staleItems: List<String>,
    inputState: MutableState<String>,
    titleState: MutableState<String>,
    subtitleState: MutableState<String>,
    hintState: MutableState<String>,
    durationState: MutableLongState,
    visibleState: MutableState<Boolean>,
    userIdState: MutableState<String>,
    historyState: MutableState<List<String>>,
    archiveState: MutableState<List<String>>,
    effortState: MutableState<List<String>>,
    timestampState: MutableState<List<Long>>,
    alertState: MutableState<List<String>>,
    errorState: MutableState<List<String>>,
    ) {
    setText10(inputState, inputText)
    setText14(titleState, titleText)
    setText18(subtitleState, subtitleText)
    setText22(hintState, hintText)
    setLong26(durationState, durationMillis)
    setFlag30(visibleState, visible)
    // The session user id is read at call time, and a blank id leaves userIdState untouched, so an
    // earlier non-blank value is kept.
    val userId = gateway.session.value.userId
    if (userId.isNotBlank()) setText34(userIdState, userId)
    setItems38(historyState, items)
    setItems42(archiveState, recentItems)
    setItems46(effortState, archivedItems)
    setTimestamps50(timestampState, timestamps)
    setItems54(alertState, pendingItems)
    setItems58(errorState, staleItems)
}

/**
 * Meant to be the body of a DisposableEffect; the returned result removes the observer, so each
 * effect run pairs one addObserver with one removeObserver.
 */
private fun DisposableEffectScope.observeLifecycle(
    startBrowsing: Boolean,
    assistantState: AssistantState,
    browseReturn: AssistantBrowseReturn,
    lifecycle: Lifecycle,
    effortState: AssistantEffortState,
    ): DisposableEffectResult {
    // Identifies this screen to the shared states while it is in the foreground.
    val token = Any()
    // Browsing begins once per effect run, before the observer is registered, and dispose does not
    // undo it.
    if (startBrowsing) assistantState.beginBrowsing(browseReturn)
    // ON_START, ON_STOP and other events fall to the else branch, so only resume and pause change
    // the token's status.
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                assistantState.setForeground(token, true)
                effortState.setVisible(token, true)
            }

            Lifecycle.Event.ON_PAUSE -> {
                assistantState.setForeground(token, false)
                effortState.setVisible(token, false)
            }

            else -> Unit
        }
    }
    // Adding an observer to a lifecycle that is already resumed replays the earlier events, so
    // ON_RESUME arrives at once and the token is marked foreground without waiting for a new
    // resume.
    lifecycle.addObserver(observer)
    // Dispose resets both states to hidden even when no ON_PAUSE came first, so a disposed screen
    // does not leave its token marked as foreground.
    return onDispose {
        lifecycle.removeObserver(observer)
        assistantState.setForeground(token, false)
        effortState.setVisible(token, false)
    }
}

private fun getText90(state: MutableState<String>) = state.value

private fun getText94(state: MutableState<String>) = state.value

internal fun getFlag97(state: MutableState<Boolean>) = state.value

internal fun setFlag98(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun onFilePicked(
    scope: CoroutineScope,
    pendingNameState: MutableState<String>,
    assistantState: AssistantState,
    statusState: MutableState<*>,
    context: Context,
    gateway: Gateway,
    uri: Uri?,
    ) {
    // The name is read before setText95 runs with an empty string, and that call happens for a
    // null uri too.
    val pendingName = getText94(pendingNameState)
    setText95(pendingNameState, "")
    // The save launches only when the uri is non-null and the name is non-blank.
    if (uri != null && pendingName.isNotBlank()) {
        // savePickedFile runs in the given scope, so it can suspend without blocking the picker
        // callback, and it is cancelled along with that scope.
        scope.launch { savePickedFile(assistantState, statusState, pendingName, context, uri, gateway) }
    }
}

private fun getFlag102(state: MutableState<Boolean>) = state.value

private fun setFlag103(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getFlag105(state: MutableState<Boolean>) = state.value

private fun setFlag106(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getInt108(state: MutableIntState) = state.intValue

internal fun getInt111(state: MutableIntState) = state.intValue

private fun getInt114(state: MutableIntState) = state.intValue

private fun getInt117(state: MutableIntState) = state.intValue

internal fun getInt120(state: MutableIntState) = state.intValue

private fun getInt131(state: MutableIntState) = state.intValue

private fun showSearchAndHideKeyboard(controller: SoftwareKeyboardController?, state: MutableState<Boolean>) {
    // The flag is set to true rather than toggled, so repeated calls keep it on; a null controller
    // skips only the hide.
    setFlag6(state, true)
    controller?.hide()
}

private fun toggleFlagAndHideKeyboard(controller: SoftwareKeyboardController?, state: MutableState<Boolean>) {
    // The flag is read and then written back negated, so false becomes true and true becomes
    // false.
    setFlag6(state, !getFlag5(state))
    controller?.hide()
}

private fun archiveAndClose(
    assistantState: AssistantState,
    browsingState: MutableState<Boolean>,
    archivingState: MutableState<Boolean>,
    closingState: MutableState<Boolean>,
    ) {
    // The browsing flag is cleared first, then archive receives the current archiving flag, and
    // closing is set to true last.
    setFlag103(browsingState, false)
    assistantState.archive(getFlag105(archivingState))
    setFlag6(closingState, true)
}
