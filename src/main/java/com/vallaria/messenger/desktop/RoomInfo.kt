/*
 * Holds one room's details and the current user's standing in it, with defaults for every field
 * except id and name.
 */
package com.vallaria.messenger.desktop

data class RoomInfo(
    val id: Int,
    val name: String,
    val description: String = "",
    val category: String = "General",
    val memberCount: Int = 0,
    val isPrivate: Boolean = false,
    val isMember: Boolean = false,
    val isOwner: Boolean = false,
    val myRole: String? = null,
    val iconUrl: String? = null,
    val unreadCount: Int = 0,
    val myJoinStatus: String? = null
)
