package com.calrenia.app.ui.features

import com.calrenia.app.core.net.UploadLimits
import com.calrenia.app.data.AiConfiguration
import kotlinx.coroutines.flow.FlowCollector

// Applies the server's upload cap; answers that belong to another session are ignored.
internal class AssistantConfigCollector(
    private val assistant: AssistantState,
) : FlowCollector<AiConfiguration> {
    override suspend fun emit(value: AiConfiguration) {
        // Checked before any write, so an answer for another session cannot even flip the loading
        // flag.
        if (!value.belongsTo(assistant.gateway.session.value)) {
            return
        }
        // Copied from every matching answer, including ones that carry no config.
        assistant.limitsLoading = value.loading
        // Only an answer that carries a config applies a cap; otherwise the previous cap is kept.
        value.config?.let {
            assistant.maxUploadMb = UploadLimits.uploadMb(it)
            assistant.limitsLoaded = true
        }
    }
}
