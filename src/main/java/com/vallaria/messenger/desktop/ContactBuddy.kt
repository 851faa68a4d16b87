/*
 * Holds one contact's identity, presence and latest-message fields as an immutable record, and
 * derives an online flag, a presence label and a one-line list preview from them.
 */
package com.vallaria.messenger.desktop

data class ContactBuddy(
    val id: Int,
    val yahooId: String,
    val displayName: String,
    val status: String? = null,
    val statusMessage: String? = null,
    val avatarUrl: String? = null,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val archived: Boolean = false,
    val lastMessageAt: String? = null,
    val lastMessagePreview: String? = null,
    val lastMessageType: String? = null,
    val lastMessageBody: String? = null
) {
    /**
     * Matched case-insensitively; away, busy, phone and lunch also count as online, while a null
     * or unrecognised status gives false.
     */
    val isOnline: Boolean
        get() = status?.lowercase() in setOf("online", "available", "away", "busy", "phone", "lunch")

    /**
     * A non-blank status message wins, so status "away" with message "In a meeting" shows "In a
     * meeting"; otherwise a null or unrecognised status reads "Offline".
     */
    val presenceLabel: String
        get() = statusMessage?.takeIf { it.isNotBlank() } ?: when (status?.lowercase()) {
            "online", "available" -> "Available"
            "away" -> "Away"
            "busy" -> "Busy"
            "phone" -> "On the Phone"
            "lunch" -> "Out to Lunch"
            else -> "Offline"
        }

    /** Show latest message type or text under the buddy name; presence label when the preview is blank. */
    val listPreview: String
        get() = MessageFormatting.previewFor(lastMessageType, lastMessageBody, lastMessagePreview)
            .ifBlank { presenceLabel }
}
