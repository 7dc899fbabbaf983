/*
 * Runs device pairing as a suspend loop: run obtains a code through postJson, hands the caller a
 * display URL, then polls through getJson until the code is claimed, expires or returns 404. Both
 * helpers block on the IO dispatcher and share a single OkHttp client with 15 s timeouts. Network
 * and parse failures come back as null values or status 0 rather than exceptions.
 */
package com.pelrerel.client

import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private const val TAG = "PairingManager"
/**
 * Failed init calls and codes that lapse unclaimed both use up this budget of six.
 */
private const val MAX_INIT_ATTEMPTS = 6
private const val POLL_INTERVAL_MS = 10_000L

/**
 * Device pairing against the server. Lifecycle:
 *  1. POST /devices/pairing/init -> pairing code
 *  2. Hand the /render/pairing/{code} URL to the caller so the code can be shown
 *  3. Poll /devices/pairing/{code}/status until the server reports claimed
 *     (carrying token + device id)
 */
class PairingManager(private val serverUrl: String) {
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    suspend fun run(onCodeReady: (url: String) -> Unit): PairingResult {
        var attempt = 1
        while (attempt <= MAX_INIT_ATTEMPTS) {
            val initResp = postJson("$serverUrl/devices/pairing/init", null)
            // optString with a null fallback gives null when "code" is absent, so a reply that
            // lacks it is retried like a failure.
            val code = initResp?.optString("code", null)
            if (initResp == null || code == null) {
                Log.w(TAG, "Pairing init failed (attempt $attempt/$MAX_INIT_ATTEMPTS)")
                delay(5_000)
                attempt++
                continue
            }

            val expiresIn = initResp.optInt("expiresInSeconds", 600)
            Log.i(TAG, "Pairing code $code - expires in ${expiresIn}s")

            val deviceUrl = serverUrl.replace(Regex(":\\d+\$"), "") +
                "/pair?code=" + URLEncoder.encode(code, "UTF-8")
            val pairingUrl = serverUrl +
                "/render/pairing/" + URLEncoder.encode(code, "UTF-8") +
                "?target=" + URLEncoder.encode(deviceUrl, "UTF-8")
            // Called once for each new code, so one run may report several URLs.
            onCodeReady(pairingUrl)

            // The deadline uses the local clock: the default of 600 s gives 600000 ms, or about 60
            // polls at 10 s each.
            val expiry = System.currentTimeMillis() + expiresIn * 1000L
            while (System.currentTimeMillis() < expiry) {
                // The delay comes first, so the first status check happens 10 s after the code is
                // shown.
                delay(POLL_INTERVAL_MS)
                val (status, body) = getJson("$serverUrl/devices/pairing/$code/status")
                // Any other status, including 0 from a network error, keeps polling until the
                // deadline.
                if (status == 404) {
                    Log.i(TAG, "Pairing code expired or invalid - requesting a new one")
                    break
                }
                if (status == 200 && body != null && body.optString("status") == "claimed") {
                    // A claimed reply without a token is treated as still pending.
                    val token = body.optString("token", null) ?: continue
                    val deviceId = body.optString("deviceId", "")
                    Log.i(TAG, "Paired as device '$deviceId'")
                    return PairingResult.Paired(token, deviceId)
                }
            }
            // Reached after expiry or a 404, and the next iteration requests a fresh code.
            attempt++
        }
        return PairingResult.Failed("Could not reach the pairing server after $MAX_INIT_ATTEMPTS attempts.")
    }

    /**
     * Sends {} when body is null. Returns null on a non-2xx status, a missing body, unparsable
     * JSON or any thrown exception.
     */
    private suspend fun postJson(url: String, body: JSONObject?): JSONObject? = withContext(Dispatchers.IO) {
        try {
            val reqBody = (body ?: JSONObject()).toString()
                .toRequestBody("application/json".toMediaType())
            val req = Request.Builder().url(url).post(reqBody).build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                JSONObject(resp.body?.string() ?: return@withContext null)
            }
        } catch (e: Exception) {
            Log.w(TAG, "POST $url failed: ${e.message}")
            null
        }
    }

    /**
     * GET returning (httpStatus, parsedJsonBody?). Status 0 means network error.
     * The status is returned because 404 tells the caller the code expired.
     */
    private suspend fun getJson(url: String): Pair<Int, JSONObject?> = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url(url).get().build()
            // Non-2xx responses still return their code along with any body that parses.
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string()
                val parsed = text?.let {
                    try { JSONObject(it) } catch (_: Exception) { null }
                }
                resp.code to parsed
            }
        } catch (e: Exception) {
            Log.w(TAG, "GET $url failed: ${e.message}")
            0 to null
        }
    }
}
