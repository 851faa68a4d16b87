/*
 * Immutable record of a link session's id, browser token, optional QR data and expiry.
 */
package com.vallaria.messenger.desktop

data class LinkSession(
    val sessionId: String,
    val browserToken: String,
    val qrDataUrl: String?,
    val qrPayload: String?,
    val clientName: String?,
    val expiresAt: String?,
)
