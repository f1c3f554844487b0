package com.calrenia.app.ui.grow

import com.calrenia.app.data.EntityState

import kotlin.jvm.internal.Ref

/**
 * Maps one tick's inputs to the next [GrowState], reusing unchanged parts of
 * the previously derived state.
 */
internal class GrowStateDeriver(
    private val previous: Ref.ObjectRef<GrowState>,
) : suspend (Map<String, EntityState>, Map<String, PendingChange>, Boolean, GrowUiState, Long) -> GrowState {
    /**
     * Each result is stored in previous and becomes the base for the next call's reuse, so call
     * order decides what is reused. GrowModel.derive takes nowMs before ui, unlike this signature.
     */
    override suspend fun invoke(
        live: Map<String, EntityState>,
        pending: Map<String, PendingChange>,
        applying: Boolean,
        ui: GrowUiState,
        nowMs: Long,
    ): GrowState = GrowModel.derive(live, pending, applying, nowMs, ui)
        .reusing(previous.element)
        .also { previous.element = it }
}
