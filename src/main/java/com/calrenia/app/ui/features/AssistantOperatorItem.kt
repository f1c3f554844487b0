package com.calrenia.app.ui.features

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.calrenia.app.data.Gateway

/**
 * Shows the running reply; operatorJob is overwritten each time a job id is reported.
 */
@Composable
internal fun LazyItemScope.AssistantOperatorItem(gateway: Gateway, state: AssistantState, operatorJob: MutableState<String>) {
    // Remember the job id the running reply reports back
    AssistantRunningReply(gateway, state) { operatorJob.value = it }
}
