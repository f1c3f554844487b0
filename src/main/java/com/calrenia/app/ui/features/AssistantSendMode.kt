/*
 * Lists the three states the assistant send button can show.
 */
package com.calrenia.app.ui.features

internal enum class AssistantSendMode { Inactive, Send, Stop }
