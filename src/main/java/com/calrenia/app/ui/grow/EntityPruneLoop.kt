/*
 * Prunes pending changes against each entity map the gateway emits; run never returns normally.
 */
package com.calrenia.app.ui.grow

internal class EntityPruneLoop(private val model: GrowViewModel) {
    suspend fun run(): Nothing = model.gateway.entities.collect { model.pending.prune(it) }
}
