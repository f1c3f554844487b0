/*
 * Activates the entity subscription for the epoch, then suspends until snapshotReady completes;
 * returns true once it does.
 */
package com.calrenia.app.core.net

suspend fun HaConnection.awaitConsumed(
    entitySub: HaConnection.Subscription,
    epoch: Int,
    snapshotReady: kotlinx.coroutines.CompletableDeferred<Unit>,
): Boolean {
    activate(entitySub, epoch)
    snapshotReady.await()
    return true
}
