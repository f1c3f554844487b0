/*
 * Forwards every emitted GrowState into the producer's channel, so emit suspends whenever send
 * waits for room.
 */
package com.calrenia.app.ui.grow

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelStateCollector(
    private val producer: ProducerScope<GrowState>,
) : FlowCollector<GrowState> {
    override suspend fun emit(value: GrowState) {
        producer.send(value)
    }
}
