package com.calrenia.app.ui.features

/** A follow-up note for a conversation, with the time it was saved in [savedMs]. */
data class PendingFollowup(val conversationId: String, val text: String, val savedMs: Long)
