/*
 * Holds a message body for a peer under a client id, timestamped at construction by default.
 */
package com.vallaria.messenger.desktop

data class DesktopPendingMessage(
    val clientMessageId: String,
    val peerId: Int,
    val body: String,
    val createdAt: Long = System.currentTimeMillis(),
)
