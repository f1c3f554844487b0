package com.calrenia.app.ui.features

// Suspends until the shared effort state has its config.
suspend fun AssistantEffortState.awaitAssistantConfig() {
   // Delegates directly, so its timing and cancellation follow awaitConfig.
   awaitConfig()
}
