package com.calrenia.app.alerts

/** A rule's verdict. */
data class Evaluation(
    val conditions: List<Condition>,
    val nextCheckMs: Long?,
    /**
     * Entries the rule could not verify.
     */
    val pending: Set<String> = emptySet(),
)
