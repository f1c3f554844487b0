package com.calrenia.app.alerts

import org.json.JSONObject

/**
 * Clears shown indicator-rule notifications and drops indicator rules from the
 * engine's "active" and "lastNotified" state.
 */
object IndicatorAlertCleanup {
    /**
     * Ids without the "rule:" prefix never match, even if the rest names an indicator rule.
     */
    fun isNotification(id: String): Boolean =
        id.startsWith("rule:") && indicatorRule(id.removePrefix("rule:"))

    @Synchronized
    fun run(store: AlertStateStore, sink: AlertSink, shownIds: List<String>) {
        // Works on a copy of the loaded engine state.
        val engine = runCatching { store.loadEngine() }.getOrNull()?.let { JSONObject(it.toString()) }
        // The ordered set dedupes, so a rule both shown and found in state is cleared once.
        val remote = shownIds.filterTo(linkedSetOf(), ::isNotification)
        var changed = false

        listOf("active", "lastNotified").forEach { section ->
            val ruleIds = engine?.optJSONObject(section)?.let { json ->
                json.keys().asSequence()
                    .filter { indicatorRule(it) }
                    .toList()
            }.orEmpty()

            // Keys are first copied to a list, so removing them here doesn't change the keys
            // iterator being read.
            ruleIds.forEach { ruleId ->
                remote.add("rule:$ruleId")
                engine?.optJSONObject(section)?.remove(ruleId)
                changed = true
            }
        }

        // Notifications are cleared before the state is persisted.
        remote.forEach(sink::clear)
        // Saved only if a rule was removed; if the engine state failed to load, nothing is saved.
        if (changed) engine?.let(store::saveEngine)
    }

    private fun indicatorRule(rule: String): Boolean =
        rule.startsWith("indicator:") || rule.startsWith("indicator-signal:")
}
