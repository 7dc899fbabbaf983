package com.pelrerel.client

import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog

/**
 * The start: Robolectric hosts the app as a device would. It launches MainActivity, types the
 * server URL (-Dserver.url) into the setup field, presses the button, prints the app's log and
 * each URL a WebView loads, and runs the main looper in real time for -Dlaunch.seconds.
 * Left out of the normal test run; see the README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun launch() {
        ShadowLog.stream = System.out
        // Animation frames follow the clock, which runs in real time below.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = activity.window.decorView
        views(screen).filterIsInstance<EditText>().firstOrNull()?.let { field ->
            field.setText(System.getProperty("server.url", "http://127.0.0.1:5001"))
            views(screen).filterIsInstance<Button>().first().performClick()
        }
        val shown = HashMap<WebView, String?>()
        val end = System.currentTimeMillis() + 1000L * System.getProperty("launch.seconds", "300").toLong()
        while (System.currentTimeMillis() < end) {
            idleFor(50)
            Thread.sleep(50)
            // The WebView engine's part: each page load succeeds.
            for (webView in webViews(activity)) {
                val shadow = shadowOf(webView)
                if (webView !in shown) {
                    shadow.performSuccessfulPageLoadClientCallbacks()
                    shadow.lastLoadedUrl?.let { shadow.webViewClient.onPageFinished(webView, it) }
                }
                if (shown[webView] != shadow.lastLoadedUrl) println("WebView loads ${shadow.lastLoadedUrl}")
                shown[webView] = shadow.lastLoadedUrl
            }
        }
    }

}
