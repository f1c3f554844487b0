/*
 * Calls probeDiary on the connection once per run, passing the epoch fixed at construction.
 */
package com.calrenia.app.alerts

internal class AlertConnectionSetupProbe(
    private val connection: AlertConnection,
    private val epoch: Int,
) {
    suspend fun run() {
        connection.probeDiary(epoch)
    }
}
