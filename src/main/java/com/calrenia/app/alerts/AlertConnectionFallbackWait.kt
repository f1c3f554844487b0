/*
 * Suspends the caller of run until the shared wake deferred completes, and rethrows if it
 * completes exceptionally.
 */
package com.calrenia.app.alerts

import kotlinx.coroutines.CompletableDeferred

internal class AlertConnectionFallbackWait(
    private val wake: CompletableDeferred<Unit>,
) {
    suspend fun run() {
        wake.await()
    }
}
