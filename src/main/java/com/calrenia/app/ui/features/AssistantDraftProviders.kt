package com.calrenia.app.ui.features

/**
 * Holds live draft providers and drafts restored from saved state, keyed by registration key.
 */
class AssistantDraftProviders(
    restored: Map<String, AssistantDraftSnapshot> = emptyMap(),
) : AssistantDraftRegistry {
    private val restoredDrafts = restored.toMutableMap()
    private val providers = linkedMapOf<String, () -> AssistantDraftSnapshot>()

    /**
     * Each restored snapshot can be taken only once.
     */
    override fun consume(key: String): AssistantDraftSnapshot? = restoredDrafts.remove(key)

    override fun register(key: String, snapshot: () -> AssistantDraftSnapshot) {
        // Re-insert so the most recently registered provider is saved first.
        providers.remove(key)
        providers[key] = snapshot
    }

    override fun unregister(key: String) {
        providers.remove(key)

        // Drop any restored copy too; once no provider is live, all restored drafts are discarded.
        restoredDrafts.remove(key)
        if (providers.isEmpty()) restoredDrafts.clear()
    }

    fun clear() {
        providers.clear()
        restoredDrafts.clear()
    }

    fun restore(values: Map<String, AssistantDraftSnapshot>) {
        values.forEach { (key, value) ->
            if (key !in providers && key !in restoredDrafts) restoredDrafts[key] = value
        }
    }

    /**
     * Live providers go first, newest registration first, then restored drafts with no live
     * provider. Later entries are the ones trimmed or dropped once the budget runs out.
     */
    fun save(budget: Int = 32000): Map<String, AssistantDraftSnapshot> {
        var used = 0
        return (
            providers.entries.toList().asReversed().map { (key, provider) -> key to provider() } +
                restoredDrafts
                    .filterKeys { it !in providers }
                    .map { (key, value) -> key to value }
            )
            .mapNotNull { (key, value) ->
                val base = key.length + value.userId.length + 64
                val remaining = budget - used - base
                // With fewer than 2 characters left, the entry is skipped rather than saved empty.
                if (remaining < 2) return@mapNotNull null
                val drafts = if (value.drafts.length > remaining) {
                    // Re-encode within the remaining budget; skip the entry if nothing fits.
                    val decoded = decodeAssistantDrafts(value.drafts)
                    val encoded = encodeAssistantDrafts(decoded, remaining)
                    // An entry whose drafts cannot be decoded, or whose trimmed encoding decodes
                    // to nothing, is dropped.
                    if (decoded.isEmpty() || decodeAssistantDrafts(encoded).isEmpty()) return@mapNotNull null
                    encoded
                } else value.drafts
                used += base + drafts.length
                key to value.copy(drafts = drafts)
            }
            .toMap()
    }
}
