/*
 * Screenshot, screencast and remote-input tests against a started session, with native graphics so
 * the captures hold real pixels. An OnTouchListener on the content WebView records touches as
 * action and point. The KeyRecordingWebView shadow records key codes into the list set as the
 * view's tag. Captured images are decoded from base64 and compared with the size of the decor
 * view.
 */
package com.pelrerel.client

import android.app.Activity
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.KeyEvent
import android.view.MotionEvent
import android.webkit.WebView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Jobs 6-8: screenshot, screencast and remote input. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [RemoteTest.KeyRecordingWebView::class])
class RemoteTest {
    /** Records the key presses a WebView is handed in the list that is its tag; Robolectric's WebView drops them. */
    @Implements(WebView::class)
    class KeyRecordingWebView : ShadowWebView() {
        /**
         * Replaces WebView.dispatchKeyEvent for every WebView in this class's tests.
         */
        @Implementation
        @Suppress("UNCHECKED_CAST")
        protected fun dispatchKeyEvent(event: KeyEvent): Boolean {
            // Only key-down is counted, so each press is recorded once. The tag must already be a
            // MutableList<Int>, which only the typing test sets.
            if (event.action == KeyEvent.ACTION_DOWN) (realView.tag as MutableList<Int>) += event.keyCode
            return true
        }
    }

    private val server = TestServer()
    private lateinit var activity: Activity
    private lateinit var webView: WebView
    private val touches = mutableListOf<String>()
    private val keys = mutableListOf<Int>()

    @Before
    fun start() {
        activity = server.startSession()
        webView = webViews(activity).single()
        // Returning true consumes each event, so every action in a gesture reaches this listener.
        webView.setOnTouchListener { _, e -> touches += "${e.actionMasked} ${e.x.toInt()},${e.y.toInt()}"; true }
    }

    @After
    fun stop() = server.server.shutdown()

    /**
     * Base64.DEFAULT matches the encoding the device's images are expected to use. decodeByteArray
     * gives null if the bytes are not an image.
     */
    private fun decode(base64: String) = Base64.decode(base64, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    @Test
    fun screenshotIsAJpegOfTheView() {
        // The image must match the full decor-view size, so it is neither cropped nor scaled.
        // currentUrl is about:blank because nothing has been navigated.
        server.send("screenshot:request")
        val upload = server.await("screenshot:upload")
        val image = decode(upload.getString("image"))
        assertEquals(activity.window.decorView.width, image.width)
        assertEquals(activity.window.decorView.height, image.height)
        assertEquals("about:blank", upload.getString("currentUrl"))
    }

    @Test
    fun screencastSendsFramesUntilStopped() {
        // With a start sent twice, the first frame must still say session 1, while the restart
        // below must say 2.
        server.send("screencast:start")
        server.send("screencast:start")
        val frame = server.await("screencast:frame")
        assertEquals(1, frame.getJSONObject("metadata").getInt("sessionId"))
        assertEquals(activity.window.decorView.width, decode(frame.getString("data")).width)
        server.await("screencast:frame")

        // Events arrive in order, so once the screenshot reply arrives the stop has been handled.
        // That await also drops any earlier frames. 2 s of looper clock and 300 ms of real time
        // must then bring no frame.
        server.send("screencast:stop")
        server.send("screenshot:request")
        server.await("screenshot:upload")
        idleFor(2_000)
        Thread.sleep(300)
        assertFalse(server.drain().contains("screencast:frame"))

        server.send("screencast:start")
        assertEquals(2, server.await("screencast:frame").getJSONObject("metadata").getInt("sessionId"))
    }

    @Test
    fun clickAndScrollReachTheWebViewAtTheirPoints() {
        // A click is a DOWN and an UP at its point. The scroll starts at (100,200) and moves up by
        // deltaY 150 to (100,50), where it ends.
        server.send("remote:click", JSONObject().put("x", 40).put("y", 60))
        server.send("remote:scroll", JSONObject().put("x", 100).put("y", 200).put("deltaX", 0).put("deltaY", 150))
        // The five events are two from the click and three from the scroll.
        idleUntil { touches.size == 5 }
        assertEquals(
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)
                .zip(listOf("40,60", "40,60", "100,200", "100,50", "100,50")) { a, p -> "$a $p" },
            touches,
        )
    }

    @Test
    fun typedTextAndNamedKeysReachTheWebView() {
        webView.tag = keys
        server.send("remote:type", JSONObject().put("text", "hi"))
        // F13 must produce no key: the expected list holds only h, i and Enter.
        server.send("remote:key", JSONObject().put("key", "F13"))
        server.send("remote:key", JSONObject().put("key", "Enter"))
        // Enter comes last, so waiting for it also covers h and i.
        idleUntil { KeyEvent.KEYCODE_ENTER in keys }
        assertEquals(listOf(KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_ENTER), keys)
    }
}
