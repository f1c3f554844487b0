/*
 * Collects an interaction flow and reacts only to drag starts. Each start increments dragVersion
 * and copies the current sent value into followedSent. Other interactions, including drag stops
 * and cancels, leave all three states unchanged.
 */
package com.calrenia.app.ui.features

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.flow.FlowCollector

internal class DragInteractionCollector(
    private val dragVersion: MutableIntState,
    private val sent: MutableIntState,
    private val followedSent: MutableIntState
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is DragInteraction.Start) {
            // The value goes up on every drag start, so each new drag gives a distinct value.
            dragVersion.intValue += 1
            // A user drag stops auto-follow at the current sent count
            followedSent.intValue = sent.intValue
        }
    }
}
