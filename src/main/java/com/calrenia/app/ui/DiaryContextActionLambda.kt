package com.calrenia.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Click-style action that passes the captured state holders and context to runDiaryContextAction
 * on every call.
 */
class DiaryContextActionLambda(
    val onResult: (Any?) -> Any?,
    val onCancel: () -> Any?,
    val saving: MutableState<*>,
    val done: MutableState<*>,
    val context: Context,
    val pendingSave: MutableState<*>
) : () -> Any? {
    override fun invoke(): Any? {
        return runDiaryContextAction(
            onResult,
            onCancel,
            saving,
            done,
            context,
            pendingSave
        )
    }
}
