/*
 * Holds one immutable snapshot of alert settings, connection state and push-channel state for
 * display; the defaults describe alerts switched off and not registered.
 */
package com.calrenia.app.alerts

data class AlertUiState(
    val enabled: Boolean = false,
    val keepalive: KeepaliveMode = KeepaliveMode.Battery,
    val connection: AlertConnectionStatus = AlertConnectionStatus.Off,
    val lastConnectedMs: Long = 0L,
    val push: PushChannelState = PushChannelState.NotRegistered,
    val registering: Boolean = false,
    val message: String? = null,
    val notificationsBlocked: Boolean = false,
)
