/*
 * Holds one story's text, media, colour, music, view and reaction counts, and optional author as
 * an immutable value.
 */
package com.vallaria.messenger.desktop

/**
 * Only id is required, and every other field has a default.
 */
data class StoryItem(
    val id: Int,
    val kind: String = "text",
    val body: String = "",
    val mediaUrl: String? = null,
    val mediaMime: String? = null,
    val bgColor: String? = null,
    val createdAt: String? = null,
    val viewed: Boolean = false,
    val viewerCount: Int = 0,
    val reactionCount: Int = 0,
    val musicUrl: String? = null,
    val user: StoryUser? = null,
)
