package com.calrenia.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Click action of an attachment's save button: passes the captured state holders to
 * runDiaryContextAction on every call.
 */
internal class DiaryContextActionLambda(
    val launch: (SaveTarget) -> Unit,
    val attachment: JSONObject,
    val saving: MutableState<Boolean>,
    val saveSize: MutableState<String>,
    val pendingSave: MutableState<String>,
    val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() = runDiaryContextAction(launch, attachment, saving, saveSize, pendingSave, message)
}
