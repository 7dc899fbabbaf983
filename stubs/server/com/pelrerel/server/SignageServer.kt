// A plain stand-in for the signage server, built on MockWebServer, for running the client by hand:
// it issues and claims pairing codes, holds the devices' WebSockets, prints what they send and
// forwards commands posted to /send. Not the real server.
package com.pelrerel.server

import java.io.File
import java.net.InetAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/** Starts the stand-in on 127.0.0.1 and the port given as the first argument. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 5001
    val server = MockWebServer()
    server.dispatcher = SignageDispatcher(File("target/stand-in-images"))
    server.start(InetAddress.getByName("127.0.0.1"), port)
    println("Signage server stand-in on http://127.0.0.1:$port")
    Thread.currentThread().join()
}

class SignageDispatcher(private val imageDir: File) : Dispatcher() {
    /** Pairing code to its token; the token is empty until the code is claimed. */
    private val codes = ConcurrentHashMap<String, String>()
    private val devices = CopyOnWriteArrayList<WebSocket>()
    private val imageCount = AtomicInteger()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val path = url.pathSegments
        return when {
            request.method == "POST" && url.encodedPath == "/devices/pairing/init" -> {
                val code = UUID.randomUUID().toString().take(6).uppercase()
                codes[code] = ""
                println("Pairing code issued: $code")
                json(JSONObject().put("code", code).put("expiresInSeconds", 600))
            }
            path.size == 4 && path[0] == "devices" && path[1] == "pairing" && path[3] == "status" -> {
                val token = codes[path[2]] ?: return MockResponse().setResponseCode(404)
                if (token.isEmpty()) json(JSONObject().put("status", "pending"))
                else json(JSONObject().put("status", "claimed").put("token", token).put("deviceId", "device-${path[2]}"))
            }
            url.encodedPath == "/pair" -> {
                val code = url.queryParameter("code").orEmpty()
                if (codes.replace(code, "", UUID.randomUUID().toString())) println("Pairing code claimed: $code")
                if (codes.containsKey(code)) json(JSONObject().put("claimed", code)) else MockResponse().setResponseCode(404)
            }
            path.size == 3 && path[0] == "render" && path[1] == "pairing" ->
                MockResponse().setHeader("Content-Type", "text/html")
                    .setBody("<html><body><h1>Pairing code</h1><p style=\"font-size:64px\">${path[2]}</p></body></html>")
            url.encodedPath == "/ws" ->
                if (url.queryParameter("token").let { it != null && it.isNotEmpty() && codes.containsValue(it) }) {
                    MockResponse().withWebSocketUpgrade(DeviceListener())
                } else {
                    MockResponse().setResponseCode(403)
                }
            request.method == "POST" && url.encodedPath == "/send" -> {
                val envelope = request.body.readUtf8()
                devices.forEach { it.send(envelope) }
                println("-> ${devices.size} device(s): $envelope")
                json(JSONObject().put("devices", devices.size))
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun json(body: JSONObject) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    /** Prints every event a device sends; screenshot and screencast images go to files. */
    private inner class DeviceListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            devices += webSocket
            println("Device connected")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val envelope = JSONObject(text)
            val event = envelope.optString("event")
            val payload = envelope.optJSONObject("payload") ?: JSONObject()
            val key = when (event) {
                "screenshot:upload" -> "image"
                "screencast:frame" -> "data"
                else -> null
            }
            if (key != null && payload.has(key)) {
                imageDir.mkdirs()
                val file = File(imageDir, "${event.substringBefore(':')}-${imageCount.incrementAndGet()}.jpg")
                file.writeBytes(Base64.getDecoder().decode(payload.getString(key)))
                payload.put(key, file.absolutePath)
            }
            println("<- $event $payload")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            devices -= webSocket
            println("Device disconnected")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            devices -= webSocket
            println("Device connection failed: ${t.message}")
        }
    }
}
