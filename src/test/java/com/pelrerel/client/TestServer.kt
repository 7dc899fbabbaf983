/*
 * Plays the signage server for tests with one MockWebServer whose dispatcher is this object.
 * Requests to /ws get a WebSocket upgrade, and every other request gets the next answer queued by
 * enqueue. Device messages go into a blocking queue that await and drain read. send writes to the
 * socket opened most recently. The top-level helpers move Robolectric's main looper, walk the view
 * tree and find WebViews.
 */
package com.pelrerel.client

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** MockWebServer as the signage server: queued HTTP answers, and the device's socket at /ws. */
class TestServer : QueueDispatcher() {
    val server = MockWebServer().also { it.dispatcher = this }
    /**
     * Trimming the slash lets callers append paths such as "/app.apk".
     */
    val url: String get() = server.url("").toString().trimEnd('/')
    /**
     * OkHttp's socket thread fills this queue while the test thread polls it, so it must be a
     * thread-safe queue.
     */
    private val received = LinkedBlockingQueue<JSONObject>()
    @Volatile private var socket: WebSocket? = null

    override fun dispatch(request: RecordedRequest): MockResponse =
        if (request.path!!.startsWith("/ws")) {
            MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }
                override fun onMessage(webSocket: WebSocket, text: String) { received += JSONObject(text) }
            })
        } else {
            super.dispatch(request)
        }

    fun enqueue(body: String, code: Int = 200) = enqueueResponse(MockResponse().setResponseCode(code).setBody(body))

    fun send(event: String, payload: JSONObject = JSONObject()) {
        // Messages are an {"event","payload"} envelope. This throws if no socket has opened yet,
        // which is why startSession waits for device:register.
        socket!!.send(JSONObject().put("event", event).put("payload", payload).toString())
    }

    /** The events the device has sent since the last look. */
    fun drain(): List<String> = generateSequence { received.poll() }.map { it.optString("event") }.toList()

    /** Runs the main looper until the device sends [event]; earlier events are dropped. */
    fun await(event: String, timeoutMs: Long = 10_000): JSONObject {
        var found: JSONObject? = null
        idleUntil(timeoutMs) {
            // Every polled event that does not match is discarded, so a later await cannot see it.
            found = generateSequence { received.poll() }.firstOrNull { it.optString("event") == event }
            found != null
        }
        // If the event never comes, idleUntil throws "timed out" before this line is reached.
        return found!!.getJSONObject("payload")
    }

    /** A paired device: stored URL and token, MainActivity started and registered. */
    fun startSession(): Activity {
        val store = DeviceStore(RuntimeEnvironment.getApplication())
        // With the URL and token stored, the activity is expected to skip setup and pairing and
        // connect at once.
        store.serverUrl = url
        store.deviceToken = "token-1"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        await("device:register")
        return activity
    }
}

/** Runs the main looper, its clock [stepMs] a step, until [condition] holds. */
fun idleUntil(timeoutMs: Long = 10_000, stepMs: Long = 100, condition: () -> Boolean) {
    // The bound is wall-clock time, not looper time: with stepMs 100 and a 10 s timeout, the
    // looper clock can advance far more than 10 s.
    val end = System.currentTimeMillis() + timeoutMs
    // The condition is checked first, so one that already holds returns without idling.
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idleFor(stepMs)
        // Real sleep gives the HTTP and socket threads time to deliver between looper steps.
        Thread.sleep(10)
    }
}

/**
 * Runs the tasks due within the period and moves the looper clock by it. With 0 it runs only tasks
 * due now.
 */
fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/**
 * Pre-order walk: each parent comes before its children, and the children come in child order.
 */
fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

fun webViews(activity: Activity): List<WebView> = views(activity.window.decorView).filterIsInstance<WebView>()
