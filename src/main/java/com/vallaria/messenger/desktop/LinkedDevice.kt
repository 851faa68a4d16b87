/*
 * Holds a linked device's id, optional details and timestamps, and derives a display label from
 * them.
 */
package com.vallaria.messenger.desktop

data class LinkedDevice(
    val id: Int,
    val deviceType: String? = null,
    val platform: String? = null,
    val displayName: String? = null,
    val clientName: String? = null,
    val linkedAt: String? = null,
    val lastSeenAt: String? = null,
    val revokedAt: String? = null
) {
    /**
     * The first non-blank of displayName, clientName, platform and deviceType wins; if all are
     * null or blank, id 7 gives "Device #7".
     */
    val label: String
        get() = listOf(displayName, clientName, platform, deviceType)
            .firstOrNull { !it.isNullOrBlank() }
            ?: "Device #$id"
}
