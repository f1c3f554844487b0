package com.calrenia.app

import android.app.Application
import android.app.UiModeManager
import android.os.Build

/** Forces the whole application into night mode on Android 12 and later. */
class RitiApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // setApplicationNightMode exists only from API 31; older versions rely on the activity's
        // override.
        if (Build.VERSION.SDK_INT >= 31) {
            getSystemService(UiModeManager::class.java)
                ?.setApplicationNightMode(UiModeManager.MODE_NIGHT_YES)
        }
    }
}
