package com.pelrerel.client

import org.json.JSONArray
import org.json.JSONObject

/**
 * Dispatch hooks that keep [WebSocketManager] free of Context/WebView/UI
 * coupling. Each command event delivered by the server lands on exactly one
 * of these callbacks; they are invoked on the OkHttp listener thread, so the
 * implementer is responsible for posting back to the main thread if it
 * touches views.
 */
interface WebSocketCallbacks {
    /** Fresh URL to load. */
    fun onDisplayNavigate(url: String)

    /** Capture-and-upload one screenshot right now. */
    fun onScreenshotRequest()

    /** Start streaming screencast frames. */
    fun onScreencastStart()

    /** Stop any running screencast. */
    fun onScreencastStop()

    /** Inject a tap at ([x],[y]). */
    fun onRemoteClick(x: Int, y: Int)

    /** Scroll by ([deltaX],[deltaY]) starting at ([x],[y]), same coordinate space as [onRemoteClick]. */
    fun onRemoteScroll(x: Int, y: Int, deltaX: Int, deltaY: Int)

    /** Type [text] into whatever input currently has focus. */
    fun onRemoteType(text: String)

    /** A named key to dispatch. */
    fun onRemoteKey(key: String)

    /** Start the Teams relay loading [playerUrl]. */
    fun onTeamsRelayStart(playerUrl: String, sessionId: Int)

    /** Stop/clear the Teams relay. */
    fun onTeamsRelayEnd()

    /** OTA client update apply with the raw server [payload]. */
    fun onClientUpdateApply(payload: JSONObject)

    /** Live content-playlist update with its optional [transition]. */
    fun onContentUpdate(items: JSONArray, transition: JSONObject?)

    /** Volume change requested by the server. */
    fun onScreenVolume(action: String)

    /** [WebSocketManager] connected and registered with the server. */
    fun onConnected()

    /** [WebSocketManager] lost its connection (it will reconnect automatically). */
    fun onDisconnected()
}
