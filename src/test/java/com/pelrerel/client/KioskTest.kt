/*
 * Kiosk tests that work straight on the Robolectric application, with no TestServer. One test
 * steps MainActivity through its lifecycle and moves the main looper clock. It checks the window
 * flags, the screensaver setting and when the activity is brought back to the front. The others
 * send the boot broadcast and read the device-owner receiver's manifest declaration.
 */
package com.pelrerel.client

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 12-14: kiosk upkeep, the boot start and the device-owner receiver. */
@RunWith(RobolectricTestRunner::class)
class KioskTest {
    /**
     * The application's shadow records the activities started from it, which the asserts read with
     * nextStartedActivity.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun keepsTheScreenOnAndComesBackToTheFront() {
        // Without this grant the activity could not write the secure setting checked below.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val flags = controller.get().window.attributes.flags
        assertTrue(flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        // The screensaver must be switched off, that is, set to 0.
        assertEquals(0, Settings.Secure.getInt(app.contentResolver, "screensaver_enabled"))

        // Nothing is started in the first 1000 ms after stop, but an activity is started by 2000
        // ms, so the return to the front falls between the two.
        controller.pause().stop()
        idleFor(1_000)
        assertNull(shadowOf(app).nextStartedActivity)
        idleFor(1_000)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // After finish() nothing is started, even 5000 ms later, so a finished activity is not
        // brought back.
        controller.start().resume().pause().stop()
        controller.get().finish()
        idleFor(5_000)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun bootStartsTheKiosk() {
        // The broadcast reaches BootReceiver only if the manifest registers it for
        // ACTION_BOOT_COMPLETED.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idleFor(100)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // The new-task flag is required because the activity is started from a receiver's Context
        // rather than from an Activity.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun deviceOwnerReceiverIsDeclaredWithItsPolicies() {
        // Without GET_META_DATA the returned info's metaData would be null.
        val info = app.packageManager.getReceiverInfo(
            ComponentName(app, DeviceOwnerReceiver::class.java), PackageManager.GET_META_DATA,
        )
        assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, info.permission)
        assertEquals(R.xml.device_owner, info.metaData.getInt("android.app.device_admin"))
    }
}
