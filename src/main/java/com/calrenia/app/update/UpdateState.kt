package com.calrenia.app.update

import java.io.File

/** Observable state of the self-update state machine, for the in-app UI. */
sealed class UpdateState {
    /** Nothing checked yet. */
    data object Idle : UpdateState()

    data object Checking : UpdateState()

    /** Already on the build described by [manifest]. */
    data class UpToDate(val manifest: UpdateManifest) : UpdateState()

    /** A newer build exists and is available to download/install. */
    data class Available(val manifest: UpdateManifest) : UpdateState()

    /** APK download in progress. [bytes]/[total] let the UI render a progress bar; [fraction] is 0 when [total] is not positive. */
    data class Downloading(val manifest: UpdateManifest, val bytes: Long, val total: Long) : UpdateState() {
        /**
         * Clamped so a byte count that overshoots total still renders a full bar, e.g. 30 of 120
         * gives 0.25 and 150 of 100 gives 1.
         */
        val fraction: Float
            get() = if (total > 0) (bytes.toFloat() / total).coerceIn(0f, 1f) else 0f
    }

    data class Verifying(val manifest: UpdateManifest) : UpdateState()

    /** Download + verification passed. [file] is ready to hand to the system installer. */
    data class ReadyToInstall(val manifest: UpdateManifest, val file: File) : UpdateState()

    /** Something went wrong; [message] describes the failure. [manifest] is optional. */
    data class Failed(val message: String, val manifest: UpdateManifest? = null) : UpdateState()

    /** Convenience: true when an update is available or ready to install. */
    val hasUpdate: Boolean
        get() = this is Available || this is ReadyToInstall

    /**
     * Null for Idle and Checking, and also for Failed when no manifest was attached.
     */
    val manifestOrNull: UpdateManifest?
        get() = when (this) {
            is UpToDate -> manifest
            is Available -> manifest
            is Downloading -> manifest
            is Verifying -> manifest
            is ReadyToInstall -> manifest
            is Failed -> manifest
            // The when has no else branch, so a new subclass must be handled here before it
            // compiles.
            Idle, Checking -> null
        }
}
