package com.calrenia.app.alerts

/**
 * The alert connection state. Presentation-neutral: the screen maps each state to a label.
 */
sealed class AlertConnectionStatus {
    /** Alerts are switched off. */
    data object Off : AlertConnectionStatus()
    /** Opening the connection. */
    data object Connecting : AlertConnectionStatus()
    /** Connected. */
    data object Connected : AlertConnectionStatus()
    /** Disconnected; a reconnect is pending. */
    data class Retrying(val atMs: Long) : AlertConnectionStatus()
    /** No usable network. */
    data object NoNetwork : AlertConnectionStatus()
    /** The alerts session needs sign-in. */
    data object SignInRequired : AlertConnectionStatus()
}
