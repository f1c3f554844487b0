package com.calrenia.app.core.net

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import okhttp3.Call

/**
 * Runs [block] and cancels the underlying HTTP [call] if the current coroutine is cancelled
 * before [block] has finished. A watcher coroutine waits for cancellation and then tears the
 * call down; once [block] completes, the watcher is stopped without touching the call.
 */
internal suspend fun <T> withCancellableCall(call: Call, block: suspend () -> T): T = coroutineScope {
    val finished = AtomicBoolean(false)
    // Starting undispatched puts the watcher inside awaitCancellation before block runs, so a
    // cancellation arriving at any point during block is seen.
    val guard = launch(start = CoroutineStart.UNDISPATCHED) {
        try {
            awaitCancellation()
        } catch (cancelled: Throwable) {
            // The guard is also cancelled after block ends; the flag keeps that stop from
            // cancelling a call that already finished.
            if (!finished.get()) call.cancel()
            throw cancelled
        }
    }
    try {
        block().also { finished.set(true); guard.cancel() }
    } catch (t: Throwable) {
        finished.set(true)
        guard.cancel()
        throw t
    }
}
