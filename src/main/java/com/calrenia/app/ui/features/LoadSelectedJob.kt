/*
 * Opens a job picked from a list by reading its "id" and passing it, with the caller's shared
 * state holders, to loadJob.
 */
package com.calrenia.app.ui.features

import androidx.compose.runtime.MutableState
import com.calrenia.app.data.Gateway
import com.calrenia.app.ui.str
import org.json.JSONObject

suspend fun loadSelectedJob(
    job: JSONObject,
    gateway: Gateway,
    activeJobId: MutableState<String>,
    detail: MutableState<JSONObject?>,
    error: MutableState<String?>,
    jobError: MutableState<String?>,
    disabled: MutableState<Boolean>,
) {
    // Only the id is read from job; its other fields are not used here.
    loadJob(gateway, activeJobId, detail, error, jobError, disabled, str(job, "id"))
}
