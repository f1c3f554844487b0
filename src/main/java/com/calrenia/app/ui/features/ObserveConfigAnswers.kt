package com.calrenia.app.ui.features

// Collects the shared config answers into the assistant.
suspend fun AssistantEffortState.observeConfigAnswers(assistant: AssistantState) {
   // Suspends until configAnswers completes, so every answer passes the session check.
   configAnswers.collect(AssistantConfigCollector(assistant))
}
