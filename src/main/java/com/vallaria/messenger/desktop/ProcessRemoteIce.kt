/*
 * Passes a remote ICE candidate to WebRTC and quietly ignores any failure.
 */
package com.vallaria.messenger.desktop

import org.json.JSONObject

internal suspend fun DesktopController.processRemoteIce(fromId: Int, candidate: JSONObject) {
    runCatching { webrtc.handleRemoteIce(fromId, candidate) }
}
