package com.calrenia.app.update

/** Outcome of an install attempt. */
sealed class InstallResult {

    /** The install was launched. */
    data object Launched : InstallResult()

    /** A permission is needed before the install can proceed. */
    data object NeedsPermission : InstallResult()

    /** The install failed; [message] describes why. */
    data class Error(val message: String) : InstallResult()
}
