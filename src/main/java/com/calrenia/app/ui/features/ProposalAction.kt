package com.calrenia.app.ui.features

/** Which lifecycle action a proposal control dispatches. */
enum class ProposalAction { Apply, Revert }
