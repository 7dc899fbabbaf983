/*
 * Checks for WRITE_SECURE_SETTINGS and, when it is held, writes three settings that keep the
 * display awake: the screensaver flag, the system screen-off timeout and the secure sleep timeout.
 * Without the permission, Amazon devices only log the adb grant command, and other devices return
 * silently. Each write goes through a local helper that counts successes and failures, so one
 * rejected setting does not stop the rest.
 */
package com.pelrerel.client

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat

private const val TAG = "FireTvPower"

/**
 * Disables the screensaver, screen timeout and sleep through secure/system settings. These can
 * only be written by an app holding WRITE_SECURE_SETTINGS (granted once over adb). Without the
 * permission nothing is written.
 */
object FireTvPowerHelper {

    fun applyIfPermitted(context: Context) {
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.WRITE_SECURE_SETTINGS,
        ) == PackageManager.PERMISSION_GRANTED

        if (!granted) {
            if (Build.MANUFACTURER.equals("Amazon", ignoreCase = true)) {
                Log.w(TAG, "Fire TV inactivity watchdog ('Are you still watching?') cannot be " +
                    "disabled in-app without WRITE_SECURE_SETTINGS. One-time grant over adb: " +
                    "adb shell pm grant com.pelrerel.client " +
                    "android.permission.WRITE_SECURE_SETTINGS")
            }
            return
        }

        val cr: ContentResolver = context.contentResolver
        var written = 0
        var failed = 0
        // Runs one write. Any exception is logged under its label and counted as failed instead of
        // propagating.
        fun put(writer: () -> Unit, what: String) {
            try {
                writer(); written++
            } catch (e: Exception) {
                failed++; Log.w(TAG, "$what write failed", e)
            }
        }

        // 1) Screensaver.
        put({ Settings.Secure.putInt(cr, "screensaver_enabled", 0) }, "secure screensaver_enabled")
        // 2) Display sleep/timeout (system + secure variants).
        put({ Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, Int.MAX_VALUE) }, "system screen_off_timeout")
        // Int.MAX_VALUE is the largest value an int setting can hold, pushing sleep as far out as
        // the setting allows.
        put({ Settings.Secure.putInt(cr, "sleep_timeout", Int.MAX_VALUE) }, "secure sleep_timeout")

        // The summary is logged only if at least one write succeeded. A run where all writes
        // failed leaves just the per-write warnings.
        if (written > 0) {
            Log.i(TAG, "Power/screensaver settings applied (" + written + " writes, " + failed + " failed)")
        }
    }
}
