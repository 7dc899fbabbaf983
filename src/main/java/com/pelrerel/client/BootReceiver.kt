/*
 * Reacts only to the boot-completed broadcast and launches MainActivity. FLAG_ACTIVITY_NEW_TASK is
 * needed because a receiver's context has no activity task to start into.
 */
package com.pelrerel.client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

private const val TAG = "BootReceiver"

/** Starts the kiosk activity once the device has booted. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        Log.i(TAG, "Boot completed - starting MainActivity")
        context.startActivity(
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
