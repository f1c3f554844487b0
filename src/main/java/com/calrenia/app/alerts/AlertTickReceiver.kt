/*
 * Broadcast receiver that hands each alarm tick to AlertService, ignoring the intent's contents.
 */
package com.calrenia.app.alerts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Forwards alarm ticks to [AlertService]. */
class AlertTickReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) = AlertService.alarmTick()
}
