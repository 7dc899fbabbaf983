/*
 * Event names follow an "area:action" form. Some come as a command plus a reply, such as
 * CLIENT_UPDATE_APPLY with CLIENT_UPDATE_STATUS and SCREEN_VOLUME with SCREEN_VOLUME_STATUS.
 * Screencast uses start, stop and frame events. Because the object is private, these constants are
 * visible only inside this file.
 */
package com.pelrerel.client

/** Socket event names shared with the server. */
private object Event {
    const val DEVICE_REGISTER = "device:register"
    const val CONTENT_UPDATE = "content:update"
    const val DISPLAY_NAVIGATE = "display:navigate"
    const val HEALTH_REPORT = "health:report"
    const val SCREENSHOT_REQUEST = "screenshot:request"
    const val SCREENSHOT_UPLOAD = "screenshot:upload"

    const val TEAMS_RELAY_START = "teams-relay:start"
    const val TEAMS_RELAY_END = "teams-relay:end"

    const val CLIENT_UPDATE_APPLY = "client:update:apply"
    const val CLIENT_UPDATE_STATUS = "client:update:status"

    const val REMOTE_KEY = "remote:key"
    const val REMOTE_CLICK = "remote:click"
    const val REMOTE_SCROLL = "remote:scroll"
    const val REMOTE_TYPE = "remote:type"
    const val SCREENCAST_START = "screencast:start"
    const val SCREENCAST_STOP = "screencast:stop"
    const val SCREENCAST_FRAME = "screencast:frame"

    const val SCREEN_VOLUME = "screen:volume"
    const val SCREEN_VOLUME_STATUS = "screen:volume:status"
}
