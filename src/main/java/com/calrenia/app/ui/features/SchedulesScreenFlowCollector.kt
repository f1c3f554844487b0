/*
 * Bumps the shared revision counter whenever an incoming JSON notice lists schedules among its
 * kinds.
 */
package com.calrenia.app.ui.features

import androidx.compose.runtime.MutableIntState
import com.calrenia.app.ui.arr
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class SchedulesScreenFlowCollector(
    private val revision: MutableIntState
) : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) {
        // This matches the text form of the kinds value, so any kind whose name contains
        // "schedules" also triggers the bump.
        if (
            value.arr("kinds").toString().contains("schedules")
        ) {
            revision.intValue++

        }
    }

}
