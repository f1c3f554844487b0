/*
 * Suspending predicate that is true only when count equals conversationItems.
 */
package com.calrenia.app.ui.features

private class ConversationCountMatch(
    private val conversationItems: Int
) : suspend (Int) -> Boolean {
    override suspend fun invoke(count: Int): Boolean = count == conversationItems
}
