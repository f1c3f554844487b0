package com.calrenia.app.ui.features

/** The control-row plan for a proposal. */
data class ProposalActionPlan(
    val apply: Boolean,
    val applyEnabled: Boolean,
    val revert: Boolean,
    val busyReason: String,
)
