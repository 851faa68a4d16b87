/*
 * Bundles a StoryUser with their stories, an unviewed flag that defaults to false, and an optional
 * latestAt string.
 */
package com.vallaria.messenger.desktop

data class StoryFeed(
    val user: StoryUser,
    val hasUnviewed: Boolean = false,
    val latestAt: String? = null,
    val stories: List<StoryItem> = emptyList(),
)
