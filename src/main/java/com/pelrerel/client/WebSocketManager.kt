/*
 * Keeps one OkHttp WebSocket open to the server and uses it in both directions. Every message
 * either way is a JSON envelope {"event": ..., "payload": {...}}. On open it registers the device
 * with its token. Each inbound event becomes at most one call on WebSocketCallbacks, and the
 * public send* methods build outbound reports in the same envelope. Listener calls arrive on
 * OkHttp's thread. A close or failure posts connect() to the main looper after a fixed delay, and
 * that call replaces the stored socket. Nothing is sent until connect() has created a socket;
 * before that, send() does nothing.
 */
package com.pelrerel.client

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "WebSocketManager"

/**
 * OkHttp WebSocket client to the server (`/ws?role=device&token=...`).
 * Registers the device on open and dispatches inbound command events to the
 * [WebSocketCallbacks]. On any disconnect it reconnects indefinitely after a
 * fixed [reconnectDelayMillis] - there is no retry ceiling.
 *
 * OkHttp's `pingInterval` handles the underlying keepalive automatically -
 * this class does not send its own ping frames.
 */
class WebSocketManager(
    private val serverUrl: String,
    private val deviceToken: String,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val callbacks: WebSocketCallbacks,
) {
    /** Reported as `currentUrl` in each health report. */
    @Volatile
    private var currentUrl: String = "about:blank"

    /**
     * Ten seconds between a close or failure and the next connect() call, the same every time.
     */
    private val reconnectDelayMillis = 10_000L
    /**
     * OkHttp sends a ping every 30 s on its own; the read timeout is 45 s.
     */
    private val client: OkHttpClient =
        OkHttpClient.Builder()
            .readTimeout(45, TimeUnit.SECONDS)
            .pingInterval(30, TimeUnit.SECONDS)
            .build()

    /**
     * Set by each connect(), so send() always writes to the most recently created socket, even
     * while a reconnect is still pending.
     */
    private var webSocket: WebSocket? = null

    fun setCurrentUrl(url: String) {
        currentUrl = url
    }

    fun connect() {
        val endpoint = serverUrl.replaceFirst(Regex("^http"), "ws") + "/ws?role=device"
        // Encoding keeps characters such as '&' or '+' in the token from breaking the query
        // string.
        val url = endpoint + "&token=" + URLEncoder.encode(deviceToken, "UTF-8")
        // The token stays out of the log.
        Log.i(TAG, "Connecting to $endpoint")
        val request = Request.Builder().url(url).build()
        webSocket =
            client.newWebSocket(
                request,
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        Log.i(TAG, "WebSocket open - registering device")
                        // The register event is queued before onConnected(), so it goes out ahead
                        // of anything the callback sends on this socket.
                        sendRegister()
                        callbacks.onConnected()
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        handleMessage(text)
                    }

                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        Log.w(TAG, "WebSocket closing: $code $reason")
                        // Answering the close lets OkHttp finish it and call onClosed.
                        webSocket.close(1000, null)
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        Log.w(TAG, "WebSocket failure: ${t.message}")
                        // Both onFailure and onClosed report the disconnect and schedule a
                        // reconnect.
                        callbacks.onDisconnected()
                        scheduleReconnect()
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        callbacks.onDisconnected()
                        scheduleReconnect()
                    }
                },
            )
    }

    private fun scheduleReconnect() {
        // A Handler on the main looper moves the retry off the OkHttp thread. Each call posts its
        // own retry, and nothing cancels one that is already pending.
        Handler(Looper.getMainLooper()).postDelayed({ connect() }, reconnectDelayMillis)
    }

    private fun send(event: String, payload: JSONObject) {
        val envelope = JSONObject().put("event", event).put("payload", payload)
        // Does nothing while no socket has been created yet. OkHttp's Boolean result is ignored,
        // so a frame refused by a closed socket is lost without notice.
        webSocket?.send(envelope.toString())
    }

    private fun sendRegister() {
        send("device:register", JSONObject().put("token", deviceToken))
    }

    fun sendHealthReport() {
        // Fixed device fields come from get(), while usage figures and uptime are read fresh on
        // each call. browserStatus is always "running".
        val info = deviceInfoProvider.get()
        val payload = JSONObject()
            .put("deviceId", info.deviceId)
            .put("cpuUsage", deviceInfoProvider.cpuUsagePercent())
            .put("memoryUsage", deviceInfoProvider.memoryUsagePercent())
            .put("diskUsage", deviceInfoProvider.diskUsagePercent())
            .put("uptime", deviceInfoProvider.uptimeSeconds())
            .put("currentUrl", currentUrl)
            .put("browserStatus", "running")
            .put("timestamp", System.currentTimeMillis())
            .put("ipAddress", info.ipAddress)
            .put("osVersion", info.osVersion)
            .put("clientVersion", info.clientVersion)
            .put("screenResolution", info.screenResolution)
        send("health:report", payload)
    }

    /**
     * The currentUrl parameter shadows the field, so the payload carries the URL the caller passes
     * in, not the one set through setCurrentUrl.
     */
    fun sendScreenshot(imageBase64: String, currentUrl: String) {
        val payload =
            JSONObject()
                .put("image", imageBase64)
                .put("timestamp", System.currentTimeMillis())
                .put("currentUrl", currentUrl)
        send("screenshot:upload", payload)
    }

    fun sendUpdateStatus(status: String, version: String, error: String? = null) {
        val payload = JSONObject().put("status", status).put("version", version)
        // The "error" key is added only when the text is non-null and non-empty.
        if (!error.isNullOrEmpty()) payload.put("error", error)
        send("client:update:status", payload)
    }

    fun sendScreenVolumeStatus(state: String, action: String, error: String? = null) {
        val payload = JSONObject().put("state", state).put("action", action)
        // As in sendUpdateStatus, "error" is left out when null or empty.
        if (!error.isNullOrEmpty()) payload.put("error", error)
        send("screen:volume:status", payload)
    }

    /** One streamed frame back to the admin dashboard. */
    fun sendScreencastFrame(base64Jpeg: String, sessionId: Int, width: Int, height: Int) {
        val metadata =
            JSONObject()
                .put("sessionId", sessionId)
                .put("timestamp", System.currentTimeMillis())
                .put("width", width)
                .put("height", height)
        // Frame details sit in a nested "metadata" object, with the JPEG text beside it under
        // "data".
        val payload = JSONObject().put("metadata", metadata).put("data", base64Jpeg)
        send("screencast:frame", payload)
    }

    private fun handleMessage(text: String) {
        val json = try {
            JSONObject(text)
        } catch (e: Exception) {
            Log.w(TAG, "Non-JSON message ignored: $text")
            // Invalid JSON is logged and dropped, and the server gets no reply.
            return
        }
        // A missing event name gives "", which lands in the else branch.
        val event = json.optString("event")
        // A missing or non-object payload becomes an empty object, so the handlers below see their
        // defaults: optInt gives 0 and optString gives the fallback.
        val payload = json.optJSONObject("payload") ?: JSONObject()
        when (event) {
            "display:navigate" -> {
                val url = payload.optString("url", "")
                // Empty URLs and the literal text "null" are both rejected, and nothing is
                // dispatched for them.
                if (url.isNotEmpty() && url != "null") {
                    callbacks.onDisplayNavigate(url)
                }
            }

            "screenshot:request" -> callbacks.onScreenshotRequest()
            "screencast:start" -> callbacks.onScreencastStart()
            "screencast:stop" -> callbacks.onScreencastStop()

            "remote:click" -> callbacks.onRemoteClick(
                payload.optInt("x"),
                payload.optInt("y"),
            )

            "remote:scroll" -> callbacks.onRemoteScroll(
                payload.optInt("x"),
                payload.optInt("y"),
                payload.optInt("deltaX"),
                payload.optInt("deltaY"),
            )

            "remote:type" -> {
                val value = payload.optString("text", "")
                // Only empty text is filtered here. Unlike the URL and key checks, the text "null"
                // is passed on.
                if (value.isNotEmpty()) callbacks.onRemoteType(value)
            }

            "remote:key" -> {
                val key = payload.optString("key", "")
                if (key.isNotEmpty() && key != "null") callbacks.onRemoteKey(key)
            }

            "teams-relay:start" -> {
                val playerUrl = payload.optString("playerUrl", "")
                if (playerUrl.isNotEmpty() && playerUrl != "null") {
                    // A missing sessionId is passed as 0.
                    callbacks.onTeamsRelayStart(playerUrl, payload.optInt("sessionId"))
                }
            }

            "teams-relay:end" -> callbacks.onTeamsRelayEnd()

            "client:update:apply" -> callbacks.onClientUpdateApply(payload)

            "content:update" -> {
                // A missing items array still fires the callback, with an empty array, and
                // transition may be null.
                val items = payload.optJSONArray("items") ?: JSONArray()
                callbacks.onContentUpdate(items, payload.optJSONObject("transition"))
            }

            "screen:volume" -> {
                val action = payload.optString("action", "")
                // Any non-empty action is forwarded unchecked. Checking that it is a known action
                // is left to the callback.
                if (action.isNotEmpty()) callbacks.onScreenVolume(action)
            }

            else -> Log.d(TAG, "Unhandled event '$event' - ignored (not yet implemented)")
        }
    }
}
