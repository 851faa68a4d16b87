package com.vallaria.messenger.desktop

/**
 * Incoming group call invite.
 */
data class GroupCallInvite(
    val callId: String,
    val callType: String,
    val hostName: String,
    val roomId: Int? = null,
    val hostId: Int = 0,
)
