package com.vallaria.messenger.desktop

/** Distributes the room key to [userId] and the other room members. */
suspend fun DesktopController.distributeRoomKey(roomId: Int, userId: Int) {
    // Includes userId whether or not listed; non-positive ids and duplicates are removed.
    val members = (socket.roomMemberIds(roomId) + userId).filter { it > 0 }.distinct()
    runCatching { e2ee.distributeRoomKeyToMembers(roomId, members) }
        .onFailure { _actionError.value = it.message ?: "Room key distribution failed" }
}
