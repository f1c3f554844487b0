/*
 * Bundles a message's style, text, visibility, copy permission and failure flag.
 */
package com.calrenia.app.ui.features

data class AssistantMessagePresentation(
    val style: AssistantMessageStyle,
    val content: String,
    val visible: Boolean,
    val canCopy: Boolean,
    val failed: Boolean,
)
