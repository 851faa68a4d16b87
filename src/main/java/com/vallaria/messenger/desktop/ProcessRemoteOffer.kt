/*
 * Handles a remote WebRTC offer, first setting this side up as callee with freshly fetched ICE
 * servers if needed, then applying the offer; failures become the action error.
 */
package com.vallaria.messenger.desktop

import org.json.JSONObject

internal suspend fun DesktopController.processRemoteOffer(fromId: Int, offer: JSONObject) {
    runCatching {
        val call = socket.callSession.value
        if (call?.incoming == true || webrtc.isCalleeRole) {
            // A missing session or call type gives false here, so the call is set up as audio.
            val video = call?.callType.equals("video", ignoreCase = true)
            if (!webrtc.isPreparedFor(fromId)) {
                webrtc.updateIceServers(api.fetchIceServers())
                webrtc.startAsCallee(fromId, video)
            }
        } else if (call == null && !webrtc.isPreparedFor(fromId)) {
            webrtc.updateIceServers(api.fetchIceServers())
            webrtc.startAsCallee(fromId, false)
        }
        webrtc.handleRemoteOffer(fromId, offer)
    }.onFailure { _actionError.value = it.message ?: "WebRTC offer failed" }
}
