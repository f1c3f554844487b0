package com.calrenia.app.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

/**
 * Triggers the system package installer for a downloaded update. It resolves
 * the local APK file through [FileProvider] and launches the installer intent.
 */
object UpdateInstaller {

    private const val APK_MIME = "application/vnd.android.package-archive"

    fun canRequestPackageInstalls(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /** FileProvider authority derived from the app's package name. */
    fun authority(context: Context): String = "${context.packageName}.fileprovider"

    /**
     * Launches the installer for [file]. If the install-unknown-apps permission
     * is missing, returns [InstallResult.NeedsPermission] so the caller can
     * guide the user.
     */
    fun install(context: Context, file: File): InstallResult {
        // Checked before building the URI, so nothing is launched without the permission and the
        // caller can guide the user instead.
        if (!canRequestPackageInstalls(context)) return InstallResult.NeedsPermission
        // getUriForFile throws IllegalArgumentException when the file is not under a path
        // configured for this authority. This returns an Error instead of crashing.
        val uri = try {
            FileProvider.getUriForFile(context, authority(context), file)
        } catch (e: IllegalArgumentException) {
            return InstallResult.Error("The update file is outside the shared updates folder.")
        }
        // The read grant lets the installer open the content URI. NEW_TASK is needed because the
        // context may not be an Activity.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_MIME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return try {
            context.startActivity(intent)
            InstallResult.Launched
        } catch (e: ActivityNotFoundException) {
            InstallResult.Error("No package installer is available on this device.")
        }
    }

    /**
     * Opens the system settings screen where the user can grant the
     * install-unknown-apps permission for this app. Returns false if the screen
     * could not be opened.
     */
    fun openInstallPermissionSettings(context: Context): Boolean {
        // The package: URI opens the screen for this app only, rather than the list of all apps.
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    const val PERMISSION_HINT =
        "Allow CalreNia to install updates, then come back."
}
