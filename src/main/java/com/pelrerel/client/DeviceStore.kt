/*
 * Keeps the server URL and token in the "pelrerel_device" preferences file, which
 * DeviceInfoProvider also uses for its fallback id under a different key. Setters use apply, which
 * updates the in-memory value at once and writes to disk later. Assigning null removes the key.
 */
package com.pelrerel.client

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the paired server URL and the device's token in SharedPreferences.
 */
class DeviceStore(context: Context) {
    private val prefs = context.getSharedPreferences("pelrerel_device", Context.MODE_PRIVATE)

    var serverUrl: String?
        get() = prefs.getString(KEY_SERVER_URL, null)
        set(value) = prefs.edit().putString(KEY_SERVER_URL, value).apply()

    var deviceToken: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_TOKEN, value).apply()

    companion object {
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_TOKEN = "device_token"

        /** Example server URL hint. */
        const val SERVER_URL_HINT = "http://192.168.1.100:5001"
    }
}
