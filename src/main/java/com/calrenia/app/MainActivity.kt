/*
 * Hosts the Compose UI in a night-only configuration and passes Android lifecycle events to the
 * shared RitiModel and AlertController. attachBaseContext forces the night bits before any
 * resources load. onCreate then styles the system bars, gets the model and hands it any open
 * target carried by the launch intent, and onNewIntent does the same for later intents.
 * MainContent shows only the logo until the model reports ready, then RitiApp takes over.
 * Notification permission is requested through a composition local, and a grant leads to at most
 * one battery optimization prompt, guarded by a stored flag.
 */
package com.calrenia.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.calrenia.app.alerts.AlertController
import com.calrenia.app.alerts.AlertPrefs
import com.calrenia.app.alerts.NotificationPermissionRequest
import com.calrenia.app.alerts.LocalNotificationPermissionRequest
import com.calrenia.app.ui.LogoMark
import com.calrenia.app.ui.RgFormat
import com.calrenia.app.ui.RitiApp
import com.calrenia.app.ui.canvasColor
import com.calrenia.app.ui.RitiTheme

/** The app is always dark; both system bars use dark styles so their icons read on the dark canvas. */
class MainActivity : ComponentActivity() {
    private lateinit var model: RitiModel
    /**
     * Registered in a field initializer because the activity result API needs registration before
     * the activity reaches STARTED.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!AlertController.onPermissionResult(this@MainActivity, granted)) return@registerForActivityResult
            val prefs = AlertPrefs.open(this@MainActivity)
            if (!prefs.batteryAsked && !AlertController.isIgnoringBatteryOptimizations(this@MainActivity)) {
                // The flag is stored before the settings screen opens, so a dismissed prompt is
                // not shown again.
                prefs.batteryAsked = true
                AlertController.openBatteryOptimizationRequest(this@MainActivity)
            }
        }
    private val permissionRequest = NotificationPermissionRequest {
        // This runtime permission exists only from Android 13. On older versions, or when it is
        // already granted, the flow goes straight to the granted path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else onNotificationPermission(true)
    }

    /** Once notifications are allowed, asks a single time to be exempted from battery optimizations. */
    private fun onNotificationPermission(granted: Boolean) {
        if (!AlertController.onPermissionResult(this, granted)) return
        val prefs = AlertPrefs.open(this)
        if (!prefs.batteryAsked && !AlertController.isIgnoringBatteryOptimizations(this)) {
            prefs.batteryAsked = true
            AlertController.openBatteryOptimizationRequest(this)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        val config = Configuration()
        // Clears the night bits and sets night-yes while keeping the UI type; for a normal-type
        // device in day mode, 0x11 with the night bits cleared is 0x01, and or 0x20 gives 0x21.
        config.uiMode = newBase.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv() or
            Configuration.UI_MODE_NIGHT_YES
        // Only uiMode is set on the override, and it is applied here so it is in place before any
        // resources are read.
        applyOverrideConfiguration(config)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(getColor(R.color.riti_canvas)),
        )
        RgFormat.sync(this)

        model = ViewModelProvider(this)[RitiModel::class.java]
        // Skipped on recreation because the view model survives it, so the same extra would
        // otherwise be requested again after it was already handled.
        if (savedInstanceState == null) model.requestOpen(intent?.getStringExtra("com.calrenia.app.extra.OPEN"))

        setContent {
            val openTarget by model.openTarget.collectAsState()
            val ready by model.ready.collectAsState()
            // Lets any composable below start the notification permission flow without holding a
            // reference to the activity.
            CompositionLocalProvider(LocalNotificationPermissionRequest provides permissionRequest) {
                RitiTheme { MainContent(model, ready, openTarget) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the newest one rather than the
        // launch intent.
        setIntent(intent)
        model.requestOpen(intent.getStringExtra("com.calrenia.app.extra.OPEN"))
    }

    override fun onStart() {
        super.onStart()
        model.checkForUpdatesIfDue()
    }

    override fun onResume() {
        super.onResume()
        // Picks up a locale change made in system settings while the app was away.
        RgFormat.sync(this)
        AlertController.onAppResumed(this)
    }

    override fun onPause() {
        // Cleared before super.onPause, pairing with AlertController.onAppResumed in onResume.
        AlertController.appResumed = false
        super.onPause()
    }
}

/** A splash of the logo until the model has opened the store and restored any saved session. */
@Composable
private fun MainContent(model: RitiModel, ready: Boolean, openTarget: String?) {
    if (!ready) {
        Box(Modifier.fillMaxSize().background(canvasColor), contentAlignment = Alignment.Center) {
            LogoMark(size = 72.dp)
        }
        return
    }
    // model::openHandled lets the UI clear the target once it is consumed, so the same target is
    // not opened again.
    RitiApp(model.repository, model.updateManager, model.sessionStores, { model.checkForUpdates() }, openTarget, model::openHandled)
}
