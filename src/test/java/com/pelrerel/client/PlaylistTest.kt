/*
 * Playlist tests. Each sends content:update through TestServer and reads the content WebView's
 * last loaded URL after moving the main looper clock. The WipeOverlayView found at setup is the
 * view the transition tests inspect. bridge() calls the TcVideoBridge interface's methods
 * reflectively, as page script would. The auto-login test calls onPageFinished by hand, since
 * Robolectric's WebView loads nothing.
 */
package com.pelrerel.client

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/** Job 5: content:update playlists, the video bridge, the wipe and auto-login. */
@RunWith(RobolectricTestRunner::class)
class PlaylistTest {
    private val server = TestServer()
    private lateinit var webView: WebView
    private lateinit var overlay: WipeOverlayView

    @Before
    fun start() {
        // With no relay running, exactly one WebView exists.
        val activity = server.startSession()
        webView = webViews(activity).single()
        // single() fails unless the view tree holds exactly one overlay.
        overlay = views(activity.window.decorView).filterIsInstance<WipeOverlayView>().single()
    }

    @After
    fun stop() = server.server.shutdown()

    /**
     * The device cannot load before the main looper runs, so reading `before` after send is still
     * ahead of the load. Waiting with stepMs 0 runs only tasks due now, so item timers start with
     * the clock unmoved. An update must change the URL or this wait times out.
     */
    private fun update(vararg items: JSONObject, transition: JSONObject? = null) {
        // org.json removes a key when it is put with null, so without a transition the key is left
        // out.
        server.send("content:update", JSONObject().put("items", JSONArray(items.toList())).put("transition", transition))
        val before = shadowOf(webView).lastLoadedUrl
        idleUntil(stepMs = 0) { shadowOf(webView).lastLoadedUrl != before }
    }

    /**
     * duration is in seconds: 5 gives 5000 ms on the looper clock.
     */
    private fun item(url: String, seconds: Int) = JSONObject().put("url", url).put("duration", seconds)

    private fun shown() = shadowOf(webView).lastLoadedUrl

    private fun bridge(method: String) {
        val bridge = shadowOf(webView).getJavascriptInterface("TcVideoBridge")
        // The method takes no arguments and may be non-public, hence getDeclaredMethod and
        // isAccessible.
        bridge.javaClass.getDeclaredMethod(method).apply { isAccessible = true }.invoke(bridge)
        // idleFor(0) runs the work the bridge call posted, without moving the clock.
        idleFor(0)
    }

    @Test
    fun itemsRotateAfterTheirDurationAndWrapAround() {
        // a.test lasts 5 s and b.test 3 s: still a.test at 4900 ms, b.test at 5000 ms, and back to
        // a.test at 8000 ms.
        update(item("https://a.test/", 5), item("https://b.test/", 3))
        assertEquals("https://a.test/", shown())
        idleFor(4_900)
        assertEquals("https://a.test/", shown())
        idleFor(100)
        assertEquals("https://b.test/", shown())
        idleFor(3_000)
        assertEquals("https://a.test/", shown())

        // An empty playlist shows about:blank and sets no further timer, so 10 s later it is
        // unchanged.
        update()
        assertEquals("about:blank", shown())
        idleFor(10_000)
        assertEquals("about:blank", shown())
    }

    @Test
    fun endedAdvancesAtOnceAndPlayingHolds() {
        update(item("https://a.test/", 5), item("https://b.test/", 5))
        // playing holds the item well past its 5 s, and ended moves to the next one with no clock
        // advance.
        bridge("playing")
        idleFor(20_000)
        assertEquals("https://a.test/", shown())
        bridge("ended")
        assertEquals("https://b.test/", shown())

        // A navigate stops the rotation: c.test stays for 20 s.
        server.send("display:navigate", JSONObject().put("url", "https://c.test/"))
        idleUntil { shown() == "https://c.test/" }
        idleFor(20_000)
        assertEquals("https://c.test/", shown())
    }

    @Test
    fun wipeShowsTheOverlayAndEndsHidden() {
        val wipe = JSONObject().put("type", "wipe").put("durationMs", 1000).put("direction", "vertical").put("angleDeg", 10)
        // With the Choreographer paused, animation frames follow the looper clock moved by
        // idleFor.
        ShadowChoreographer.setPaused(true)
        update(item("https://a.test/", 5), item("https://b.test/", 5), transition = wipe)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertTrue(overlay.vertical)
        assertEquals(10f, overlay.angleDeg)
        // At 500 ms into the 1000 ms wipe the reveal is between 0 and 1. By 1500 ms the overlay is
        // gone and its bitmap has been released.
        repeat(5) { idleFor(100) }
        assertTrue(overlay.revealFraction > 0f && overlay.revealFraction < 1f)
        repeat(10) { idleFor(100) }
        assertEquals(View.GONE, overlay.visibility)
        assertNull(overlay.bitmap)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun leaningWipeCoversAllAtItsStartAndNothingAtItsEnd() {
        (webView.parent as View).background = ColorDrawable(Color.RED)
        ShadowChoreographer.setPaused(true)
        update(item("https://a.test/", 5), transition = JSONObject().put("type", "wipe").put("durationMs", 1000).put("angleDeg", 10))
        // Lets the overlay be laid out and the wipe start, before the test sets the fraction by
        // hand.
        idleFor(100)
        // At fraction 0 all four corners must show the red painted behind the WebView, so the
        // tilted edge must start outside the frame.
        overlay.revealFraction = 0f
        // Draws the overlay into a new bitmap and reads the corners in the order top-left,
        // top-right, bottom-left, bottom-right.
        fun corners() = Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888).also { overlay.draw(Canvas(it)) }
            .let { listOf(it.getPixel(0, 0), it.getPixel(it.width - 1, 0), it.getPixel(0, it.height - 1), it.getPixel(it.width - 1, it.height - 1)) }
        assertEquals(List(4) { Color.RED }, corners())
        // With the opposite lean and fraction 1 every corner must be transparent, so the edge has
        // passed the whole frame.
        overlay.angleDeg = -10f
        overlay.revealFraction = 1f
        assertEquals(List(4) { Color.TRANSPARENT }, corners())
    }

    @Test
    fun autoLoginStoresCookiesThenRepairsStorageOrFillsTheForm() {
        // Duration 0 keeps this item from being replaced while the test runs.
        val login = item("https://login.test/", 0)
            .put("cookies", JSONArray().put("sid=42"))
            .put("usernameSelector", "#user").put("passwordSelector", "#pass")
            .put("username", "kiosk").put("password", "secret")
        update(login)
        // The cookies must already be set for the item's URL when the update returns.
        assertTrue(CookieManager.getInstance().getCookie("https://login.test/").contains("sid=42"))
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://login.test/")
        // With selectors and credentials but no localStorage, page-finished runs the form-filling
        // script.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("setNativeValue"))

        // put changes `login` itself. With localStorage present, page-finished writes storage
        // instead, and the script answering "1" causes exactly one reload.
        update(login.put("url", "https://login.test/2").put("localStorage", JSONObject().put("session", "s1")))
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://login.test/2")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("localStorage.setItem"))
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("1")
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }
}
