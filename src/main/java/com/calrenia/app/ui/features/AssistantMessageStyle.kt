/*
 * Lists the two visual styles an assistant message can take.
 */
package com.calrenia.app.ui.features

enum class AssistantMessageStyle {
    GrowerBubble,
    AssistantPlain,
}
