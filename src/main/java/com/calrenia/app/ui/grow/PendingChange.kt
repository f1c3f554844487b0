package com.calrenia.app.ui.grow

/** One unapplied UI change: target value + how far its send has progressed. */
data class PendingChange(
    val kind: ChangeKind,
    val value: Any,
    val phase: ChangePhase = ChangePhase.Staged,
    val sentAtMs: Long? = null,
    val error: String? = null,
    // Sequence number of the change.
    val serial: Long = 0L,
) {
    /**
     * True only while Sending or Awaiting; Staged and Blocked changes are not in flight.
     */
    val isInFlight get() = phase == ChangePhase.Sending || phase == ChangePhase.Awaiting
}
