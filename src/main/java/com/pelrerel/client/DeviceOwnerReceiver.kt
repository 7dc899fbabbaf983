package com.pelrerel.client

import android.app.admin.DeviceAdminReceiver

/**
 * Minimal [DeviceAdminReceiver] required to be eligible for Device Owner provisioning.
 * No policies are enforced here.
 */
class DeviceOwnerReceiver : DeviceAdminReceiver()
