/*
 * Runs PairingManager.run against HTTP answers queued in advance. It collects each URL the manager
 * hands to the display callback, then checks the result and the order of the requested paths.
 * pair() launches the run on the main dispatcher and spins the main looper until a result is set,
 * so the queued answers are used in the order they were enqueued.
 */
package com.pelrerel.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** PairingManager's branches: retried init, expired code, claim without a token. */
@RunWith(RobolectricTestRunner::class)
class PairingManagerTest {
    private val server = TestServer()
    private val shown = mutableListOf<String>()

    @After
    fun stop() = server.server.shutdown()

    private fun pair(): PairingResult {
        var result: PairingResult? = null
        // The coroutine runs on the main looper, so it only moves forward while idleUntil idles
        // that looper.
        CoroutineScope(Dispatchers.Main).launch { result = PairingManager(server.url).run { shown += it } }
        // The 30 s wall-clock bound leaves time for retries and status polls.
        idleUntil(30_000) { result != null }
        return result!!
    }

    /**
     * takeRequest hands requests back in arrival order and removes them, so this can only be
     * called once per test.
     */
    private fun paths() = List(server.server.requestCount) { server.server.takeRequest().path }

    @Test
    fun failedInitIsRetried() {
        // A 503 on the first init must be followed by a second init rather than a failure.
        server.enqueue("", 503)
        server.enqueue("""{"code":"C1"}""")
        server.enqueue("""{"status":"claimed","token":"t","deviceId":"d"}""")
        assertEquals(PairingResult.Paired("t", "d"), pair())
        assertEquals(listOf("/devices/pairing/init", "/devices/pairing/init", "/devices/pairing/C1/status"), paths())
    }

    @Test
    fun unknownCodeBringsANewOne() {
        server.enqueue("""{"code":"OLD"}""")
        // A 404 on the status of code OLD leads to a new init. The second URL shown is for NEW.
        server.enqueue("", 404)
        server.enqueue("""{"code":"NEW"}""")
        server.enqueue("""{"status":"claimed","token":"t"}""")
        // A claim without deviceId gives an empty deviceId.
        assertEquals(PairingResult.Paired("t", ""), pair())
        assertEquals(2, shown.size)
        assertEquals(true, shown[1].startsWith(server.url + "/render/pairing/NEW"))
    }

    @Test
    fun claimWithoutTokenKeepsPolling() {
        server.enqueue("""{"code":"C2"}""")
        // A claim without a token is treated as not done yet, so a third request polls the status
        // again.
        server.enqueue("""{"status":"claimed"}""")
        server.enqueue("""{"status":"claimed","token":"t2","deviceId":"d2"}""")
        assertEquals(PairingResult.Paired("t2", "d2"), pair())
        assertEquals(3, server.server.requestCount)
    }
}
