package com.calrenia.app.core.net

import kotlinx.coroutines.delay

/** Fail the socket if Home Assistant never completes the auth handshake within the timeout. */
internal suspend fun HaConnection.failIfUnauthenticated(epoch: Int) {
    delay(requestTimeoutMs)
    // A newer connection changes generation, so a stale timer does nothing.
    if (epoch == generation.get() && !authenticated) {
        failConnection(epoch, "The server did not answer the sign-in request in time.")
    }
}
