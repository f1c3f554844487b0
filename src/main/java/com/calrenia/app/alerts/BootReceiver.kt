/*
 * Routes system broadcasts to AlertController: boot completion and an update of this app restart
 * alerts if they are enabled, and a block-state change leads to re-evaluation.
 */
package com.calrenia.app.alerts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action matches no branch, so the broadcast is ignored.
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            -> AlertController.startIfEnabled(context)

            // The app's block state changed; re-evaluate.
            ACTION_APP_BLOCK_STATE_CHANGED -> AlertController.onBlockStateChanged(context)
        }
    }

    companion object {
        const val ACTION_APP_BLOCK_STATE_CHANGED = "android.app.action.APP_BLOCK_STATE_CHANGED"
    }
}
