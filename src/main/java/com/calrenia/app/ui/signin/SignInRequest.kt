package com.calrenia.app.ui.signin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calrenia.app.data.RitiRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Owns the in-flight sign-in state in a ViewModel, so it is not tied to composition lifetime.
 */
class SignInRequest : ViewModel() {
    /** Result of the last token exchange — null while one is running or after it was consumed. */
    var result: RitiRepository.SignInResult? by mutableStateOf(null)
        private set

    /** True while a token exchange is in flight. */
    var running: Boolean by mutableStateOf(false)
        private set

    private var job: Job? = null

    /**
     * Increases on every start/cancel so a finish that lands after the user cancels
     * (or starts a new flow) cannot overwrite [result] or clear [running].
     */
    private var generation: Int = 0

    fun start(block: suspend () -> RitiRepository.SignInResult) {
        // The old job's finally can still run after this cancel, so the generation checks below
        // guard both writes.
        job?.cancel()
        val mine = ++generation
        result = null
        running = true
        job = viewModelScope.launch {
            try {
                val r = try {
                    block()
                } catch (e: CancellationException) {
                    // Cancellation must propagate instead of becoming a Failure; on the JVM the
                    // coroutines CancellationException is this same class.
                    throw e
                } catch (e: Exception) {
                    // Any other failure becomes a Failure result with a readable message.
                    val msg = e.message?.takeIf { it.isNotBlank() }
                        ?: "Could not sign in. Try again."
                    RitiRepository.SignInResult.Failure(msg)
                }
                if (mine == generation) {
                    result = r
                }
            } finally {
                // The finally also runs on cancellation; a superseded flow leaves running alone so
                // it cannot end a newer flow's progress.
                if (mine == generation) {
                    running = false
                }
            }
        }
    }

    fun cancel() {
        // Bump the generation first so any in-flight callback is discarded.
        generation++
        job?.cancel()
        job = null
        // Cleared here because the cancelled job's finally sees a stale generation and skips it.
        running = false
    }

    /**
     * Reads and clears [result] so each result is handled only once.
     */
    fun consume(): RitiRepository.SignInResult? {
        val r = result
        result = null
        return r
    }
}
