/*
 * Sends the payload to config/set_ai and applies the outcome to the caller's state. A non-empty
 * returned object replaces config, and a null or empty reply bumps reload instead. A thrown error
 * becomes saveError text, a success clears it, and saving and pending are reset either way.
 */
package com.calrenia.app.ui.features

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.calrenia.app.data.Gateway
import com.calrenia.app.ui.asObject
import com.calrenia.app.ui.plainError


import org.json.JSONObject

/** Writes one assistant setting, then shows the returned config or asks for a reload when none came back. */
internal suspend fun saveAssistantSettings(
    gateway: Gateway,
    payload: JSONObject,
    config: MutableState<JSONObject>,
    reload: MutableIntState,
    saveError: MutableState<String>,
    saving: MutableState<Boolean>,
    pending: MutableState<Pair<JSONObject, String>?>,
) {
    // A null reply is turned into an empty object, so it takes the reload path.
    val result = runCatching { gateway.call("config/set_ai", payload)?.asObject() ?: JSONObject() }
    result.onSuccess { returned ->
        if (returned.length() > 0) {
            config.value = returned
        } else {
            reload.intValue += 1
        }
        saveError.value = ""
    }
    result.onFailure { error -> saveError.value = error.plainError("Could not save the assistant settings.") }
    saving.value = false
    pending.value = null
}
