/*
 * Holds a user id together with a drafts string as one value.
 */
package com.calrenia.app.ui.features

data class AssistantDraftSnapshot(val userId: String, val drafts: String)
