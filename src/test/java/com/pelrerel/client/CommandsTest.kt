/*
 * Tests for the relay, client updates and volume, each run against a session that TestServer has
 * already paired and registered. Each test sends command events over the test socket. It then
 * either runs the main looper until the WebViews change or awaits the status events the device
 * sends back. Because await drops every event before the one it is looking for, each test reads
 * the statuses in the order the device sends them.
 */
package com.pelrerel.client

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 9-11: the relay, client updates and the volume. */
@RunWith(RobolectricTestRunner::class)
class CommandsTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own MockWebServer,
     * HTTP queue and event queue.
     */
    private val server = TestServer()
    private lateinit var activity: Activity

    @Before
    fun start() {
        // startSession returns only after device:register has arrived, so from here on server.send
        // has an open socket to write to.
        activity = server.startSession()
    }

    /**
     * Shutting down closes the device's socket and frees the port for the next test.
     */
    @After
    fun stop() = server.server.shutdown()

    @Test
    fun relayShowsThePlayerOverTheContentAndEndRemovesIt() {
        // Navigating first gives the relay a loaded content page to cover, which is checked again
        // after the relay ends.
        server.send("display:navigate", JSONObject().put("url", "https://content.test/"))
        server.send("teams-relay:start", JSONObject().put("playerUrl", "https://player.test/").put("sessionId", 7))
        // views() lists children in order, depth first, so the destructuring below expects the
        // content WebView before the relay one.
        idleUntil { webViews(activity).size == 2 }
        val (content, relay) = webViews(activity)
        assertEquals("https://player.test/", shadowOf(relay).lastLoadedUrl)
        assertEquals("https://content.test/", shadowOf(content).lastLoadedUrl)

        server.send("teams-relay:end")
        idleUntil { webViews(activity).size == 1 }
        // The relay WebView must be destroyed, and the single WebView left must be the content
        // one, still on its URL.
        assertTrue(shadowOf(relay).wasDestroyCalled())
        assertEquals("https://content.test/", shadowOf(webViews(activity).single()).lastLoadedUrl)
    }

    @Test
    fun updateDownloadsInstallsAndReportsAFailedResult() {
        // The next plain HTTP request, which is the APK download, gets these bytes as its body.
        server.enqueue("APK-BYTES")
        server.send("client:update:apply", JSONObject().put("url", server.url + "/app.apk").put("version", "2.0"))
        // The awaits check the order the device reports in: downloading, then installing, then the
        // commit result.
        assertEquals("downloading", server.await("client:update:status").getString("status"))
        assertEquals("installing", server.await("client:update:status").getString("status"))
        assertEquals("APK-BYTES", File(activity.cacheDir, "update.apk").readText())
        // Robolectric's installer answers a commit at once and without a status, which the receiver counts as failed.
        val committed = server.await("client:update:status")
        // The expected text carries Int.MIN_VALUE as the status number, so the status read from a
        // result without the status extra must come out as that value.
        assertEquals("silent install failed: status=${Int.MIN_VALUE}", committed.getString("error"))

        // This broadcast plays the installer's answer: STATUS_FAILURE, which is 1, plus a message.
        // The receiver is expected to report it with the version from the apply command, "2.0".
        activity.sendBroadcast(
            Intent(activity, InstallResultReceiver::class.java).setAction(InstallResultReceiver.ACTION_INSTALL_RESULT)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INVALID_APK"),
        )
        val failed = server.await("client:update:status")
        assertEquals("failed", failed.getString("status"))
        assertEquals("2.0", failed.getString("version"))
        assertEquals("silent install failed: status=1 INSTALL_FAILED_INVALID_APK", failed.getString("error"))
    }

    @Test
    fun updateWithoutUrlOrWithADownloadErrorFails() {
        // Without a url the device reports failed at once, and nothing is enqueued for a download.
        server.send("client:update:apply", JSONObject().put("version", "2.0"))
        assertEquals("failed", server.await("client:update:status").getString("status"))

        server.enqueue("", 404)
        server.send("client:update:apply", JSONObject().put("url", server.url + "/gone.apk").put("version", "2.1"))
        // The first status for this command is skipped unchecked. The HTTP error shows up in the
        // second one.
        server.await("client:update:status")
        assertEquals("download failed: HTTP 404", server.await("client:update:status").getString("error"))
    }

    @Test
    fun volumeActionsReportTheirState() {
        // Each volume action is answered with one screen:volume:status event.
        server.send("screen:volume", JSONObject().put("action", "mute"))
        assertEquals("muted", server.await("screen:volume:status").getString("state"))
        server.send("screen:volume", JSONObject().put("action", "unmute"))
        server.send("screen:volume", JSONObject().put("action", "up"))
        // This skips the reply to unmute. The await after it gets the reply to up, whose state
        // reads as level/maximum, for example "7/15".
        server.await("screen:volume:status")
        val up = server.await("screen:volume:status")
        assertTrue(up.getString("state").matches(Regex("\\d+/\\d+")))
        // An action the device does not know still gets a status reply, with an error instead of a
        // state.
        server.send("screen:volume", JSONObject().put("action", "louder"))
        assertEquals("unknown action", server.await("screen:volume:status").getString("error"))
    }
}
