/*
 * Passes a subscription id and epoch straight to sendUnsubscribe.
 */
package com.calrenia.app.core.net

internal suspend fun HaConnection.unsubscribe(id: Int, epoch: Int) = sendUnsubscribe(id, epoch)
