/*
 * Immutable snapshot of one call with a peer; a new session starts ringing, unmuted, with video
 * and speaker on.
 */
package com.vallaria.messenger.desktop

data class CallSession(
    val peerId: Int,
    val peerName: String,
    val callType: String,
    val incoming: Boolean,
    val state: String = "ringing",
    val muted: Boolean = false,
    val videoEnabled: Boolean = true,
    val speakerOn: Boolean = true,
    val statusLine: String? = null,
    val peerAvatarUrl: String? = null
)
