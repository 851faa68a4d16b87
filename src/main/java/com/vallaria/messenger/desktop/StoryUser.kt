/*
 * Holds a story author's id, names and optional avatar as an immutable value.
 */
package com.vallaria.messenger.desktop

data class StoryUser(
    val id: Int,
    val yahooId: String = "",
    val displayName: String = "",
    val avatarUrl: String? = null,
)
