package com.vallaria.messenger.desktop

/** Fetches ICE servers, then starts the call as caller. On failure reports the error and ends the call. */
suspend fun DesktopController.startCallMedia(session: CallSession) {
    runCatching {
        webrtc.updateIceServers(api.fetchIceServers())
        // Video only when callType is "video" in any case; a fetch or start failure ends the call.
        webrtc.startAsCaller(session.peerId, session.callType.equals("video", ignoreCase = true))
    }.onFailure { failure ->
        _actionError.value = failure.message ?: "Failed to start media"
        endCall()
    }
}
