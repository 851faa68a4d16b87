package com.vallaria.messenger.desktop

/** Ensure a specific room key version is present, then refresh the open room's history. */
suspend fun DesktopController.ensureRoomKeyAndRefresh(roomId: Int, keyVersion: Int) {
    runCatching {
        val members = socket.roomMemberIds(roomId)
        e2ee.ensureRoomKey(roomId, members, forceRefresh = true, keyVersion = keyVersion)
    }
    // Key errors are swallowed, and history still refreshes, but only if this room is open.
    if (_selectedRoom.value?.id == roomId) {
        socket.refreshActiveRoomHistory()
    }
}
