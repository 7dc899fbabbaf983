/*
 * Tests for setup, pairing, health reports and display:navigate. `store` is a DeviceStore over the
 * test application, used to preset and check what MainActivity keeps. Pairing tests queue HTTP
 * answers before building the activity. Session tests use startSession and read the socket events
 * the device sends.
 */
package com.pelrerel.client

import android.widget.Button
import android.widget.EditText
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 1-4: setup, pairing, the session's health reports and display:navigate. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val server = TestServer()
    private val store = DeviceStore(RuntimeEnvironment.getApplication())

    @After
    fun stop() = server.server.shutdown()

    @Test
    fun setupRefusesAnEmptyFieldThenStoresTheUrlAndStartsPairing() {
        // Nothing is stored yet, so the activity must show the setup view with exactly one field
        // and one button.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val field = views(activity.window.decorView).filterIsInstance<EditText>().single()
        val button = views(activity.window.decorView).filterIsInstance<Button>().single()
        assertEquals(DeviceStore.SERVER_URL_HINT, field.hint)

        // Pressing with the field empty shows a toast and stores nothing.
        button.performClick()
        assertEquals("Enter the server URL", ShadowToast.getTextOfLatestToast())
        assertNull(store.serverUrl)

        field.setText(server.url)
        button.performClick()
        assertEquals(server.url, store.serverUrl)
        // Storing the URL must start pairing, and its first request is the init.
        idleUntil { server.server.requestCount > 0 }
        assertEquals("/devices/pairing/init", server.server.takeRequest().path)
    }

    @Test
    fun pairingShowsTheCodeStoresTheTokenAndRegisters() {
        store.serverUrl = server.url
        // Init gives code AB12, then one status answer is pending and the next is claimed.
        server.enqueue("""{"code":"AB12","expiresInSeconds":600}""")
        server.enqueue("""{"status":"pending"}""")
        server.enqueue("""{"status":"claimed","token":"tok-9","deviceId":"d-1"}""")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // The 60 s bound leaves room for the pending poll before the claim.
        assertEquals("tok-9", server.await("device:register", 60_000).getString("token"))
        assertEquals("tok-9", store.deviceToken)
        // While it was pending, the WebView showed the pairing page for AB12 with a target query.
        assertTrue(shadowOf(webViews(activity).single()).lastLoadedUrl.startsWith(server.url + "/render/pairing/AB12?target="))
    }

    @Test
    fun failedPairingShowsItsMessageAndTheSetupViewAgain() {
        store.serverUrl = server.url
        // Six 500 answers: the message expects the client to give up after the sixth failed init
        // and show the setup view again.
        repeat(6) { server.enqueue("", 500) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        idleUntil(30_000) { views(activity.window.decorView).any { it is EditText } }
        assertEquals("Could not reach the pairing server after 6 attempts.", ShadowToast.getTextOfLatestToast())
        assertNull(store.deviceToken)
    }

    @Test
    fun healthReportsOnConnectAndEveryInterval() {
        server.startSession()
        // The first report is sent on connect, before any navigation, so currentUrl is still
        // about:blank.
        val first = server.await("health:report")
        assertEquals("about:blank", first.getString("currentUrl"))
        assertTrue(first.getString("deviceId").startsWith("android-"))
        // 30 s of looper clock brings the next report.
        idleFor(30_000)
        server.await("health:report")
    }

    @Test
    fun navigateLoadsTheUrlReportsItAndRunsThePageScripts() {
        val webView = webViews(server.startSession()).single()
        server.await("health:report")
        server.send("display:navigate", JSONObject().put("url", "https://example.com/a"))
        idleUntil { shadowOf(webView).lastLoadedUrl == "https://example.com/a" }

        // Page-finished injects the video-bridge script, and the TcVideoBridge interface must be
        // registered.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://example.com/a")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("__tcVideoBridgeInstalled"))
        assertTrue(shadowOf(webView).getJavascriptInterface("TcVideoBridge") != null)
        idleFor(30_000)
        // The report after the interval carries the navigated URL.
        assertEquals("https://example.com/a", server.await("health:report").getString("currentUrl"))
    }
}
