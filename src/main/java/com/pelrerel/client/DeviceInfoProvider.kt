/*
 * Builds a DeviceInfo snapshot and samples health figures: memory from ActivityManager, disk from
 * StatFs on the data directory, and CPU from /proc/stat. Each metric method returns 0.0 instead of
 * throwing when its source is unreadable or reports a zero total. The device id prefers
 * Build.SERIAL and otherwise uses a short random id kept in the "pelrerel_device" preferences
 * file, the same file DeviceStore writes. The two CPU counters are the only fields that change
 * after construction.
 */
package com.pelrerel.client

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.WindowManager
import java.io.RandomAccessFile
import java.net.NetworkInterface
import java.util.Collections
import java.util.UUID

/**
 * Gathers device identity and live health metrics (CPU/memory/disk). CPU usage is a delta
 * against the previous sample, so the provider must be reused across calls — keep one instance.
 */
class DeviceInfoProvider(private val context: Context) {
    /**
     * Wall-clock boot time, computed once as the current time minus milliseconds since boot.
     */
    private val bootTimeMs = System.currentTimeMillis() - SystemClock.elapsedRealtime()
    /**
     * -1 means "no sample yet", though only lastCpuTotal is checked for it.
     */
    private var lastCpuIdle = -1L
    private var lastCpuTotal = -1L

    fun get(): DeviceInfo {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        wm.defaultDisplay.getRealMetrics(metrics)

        // Build.SERIAL reads "unknown" when it isn't available; fall back to a locally-generated
        // id persisted in SharedPreferences.
        val serial = if (Build.SERIAL != "unknown") Build.SERIAL else null
        val stableId = serial ?: fallbackId()

        // A serial ABC123 gives deviceId "android-ABC123".
        return DeviceInfo(
            deviceId = "android-$stableId",
            name = "${Build.MANUFACTURER} ${Build.MODEL}",
            ipAddress = localIpAddress(),
            screenResolution = "${metrics.widthPixels}x${metrics.heightPixels}",
            osVersion = "${Build.MANUFACTURER} Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            clientVersion = BuildConfig.VERSION_NAME,
        )
    }

    /**
     * elapsedRealtime includes deep sleep and is truncated to whole seconds.
     */
    fun uptimeSeconds(): Long = SystemClock.elapsedRealtime() / 1000

    fun memoryUsagePercent(): Double {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        if (mi.totalMem <= 0) return 0.0
        // Used memory is total minus available, e.g. 4096 MB total with 1024 MB available gives
        // 75.0.
        return (mi.totalMem - mi.availMem).toDouble() / mi.totalMem.toDouble() * 100.0
    }

    fun diskUsagePercent(): Double {
        return try {
            val stat = StatFs(Environment.getDataDirectory().path)
            val total = stat.blockCountLong * stat.blockSizeLong
            val avail = stat.availableBlocksLong * stat.blockSizeLong
            if (total <= 0) 0.0 else (total - avail).toDouble() / total.toDouble() * 100.0
        } catch (e: Exception) {
            0.0
        }
    }

    /** Global CPU usage since the previous call, from the aggregate line of /proc/stat. */
    fun cpuUsagePercent(): Double {
        return try {
            RandomAccessFile("/proc/stat", "r").use { raf ->
                val parts = raf.readLine()?.trim()?.split(Regex("\\s+"))?.drop(1)
                    ?.map { it.toLong() } ?: return 0.0
                if (parts.size < 4) return 0.0
                val idle = parts[3] // user nice system idle -> 4th field
                // The total sums every field, not just the first four, so idle is a share of all
                // accounted time.
                val total = parts.sum()
                if (lastCpuTotal < 0) {
                    lastCpuIdle = idle; lastCpuTotal = total
                    return 0.0 // first sample — no delta yet
                }
                val idleDelta = idle - lastCpuIdle
                val totalDelta = total - lastCpuTotal
                lastCpuIdle = idle; lastCpuTotal = total
                // Example: a previous sample of idle 1000 and total 5000, now idle 1300 and total
                // 5400, gives 300/400 idle, so 25.0. Two calls within one tick give totalDelta 0,
                // which yields 0.0.
                if (totalDelta <= 0) 0.0 else (1.0 - idleDelta.toDouble() / totalDelta.toDouble()) * 100.0
            }
        } catch (e: Exception) {
            0.0
        }
    }

    private fun fallbackId(): String {
        // Per-install id we generate ourselves, persisted in SharedPreferences.
        val prefs = context.getSharedPreferences("pelrerel_device", Context.MODE_PRIVATE)
        val cached = prefs.getString("fallback_id", null)
        if (cached != null) return cached
        // Eight characters of a random UUID, saved with apply so later calls and restarts reuse
        // it.
        val generated = UUID.randomUUID().toString().take(8)
        prefs.edit().putString("fallback_id", generated).apply()
        return generated
    }

    private fun localIpAddress(): String {
        return try {
            // Returns the first non-loopback address without a colon, which means the first IPv4
            // address in the order the system lists interfaces. Returns "unknown" if there is none
            // or on any error.
            Collections.list(NetworkInterface.getNetworkInterfaces()).forEach { iface ->
                Collections.list(iface.inetAddresses).forEach { addr ->
                    if (!addr.isLoopbackAddress && addr.hostAddress?.contains(':') == false) {
                        return addr.hostAddress ?: "unknown"
                    }
                }
            }
            "unknown"
        } catch (e: Exception) {
            "unknown"
        }
    }
}
