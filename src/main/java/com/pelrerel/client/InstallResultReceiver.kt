package com.pelrerel.client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

private const val TAG = "InstallResultReceiver"

/**
 * Receives the result of a silent PackageInstaller session.
 *
 * Success is only logged; a failure is logged and passed to [onFailure].
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored, so they never reach onFailure.
        if (intent.action != ACTION_INSTALL_RESULT) return
        // A missing status extra defaults to Int.MIN_VALUE, which never equals STATUS_SUCCESS, so
        // it is reported as a failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        // Every status other than STATUS_SUCCESS, including pending user action, takes the failure
        // path.
        if (status == PackageInstaller.STATUS_SUCCESS) {
            Log.i(TAG, "Silent install reported success")
            return
        }
        Log.e(TAG, "Silent install failed: status=$status message=$message")
        // trim drops the trailing space when no message is present, giving e.g. "silent install
        // failed: status=1". Nothing is invoked while onFailure is null.
        onFailure?.invoke("silent install failed: status=$status ${message.orEmpty()}".trim())
    }

    companion object {
        const val ACTION_INSTALL_RESULT = "com.pelrerel.client.action.INSTALL_RESULT"

        /**
         * Invoked with a short description when a silent install session reports failure.
         * Not invoked on success.
         */
        @Volatile
        var onFailure: ((String) -> Unit)? = null
    }
}
