package com.vallaria.messenger.desktop

/** Ensure the room key exists for [roomId], then refresh the open room's history. */
suspend fun DesktopController.ensureRoomKeyDefaultAndRefresh(roomId: Int) {
    runCatching {
        val members = socket.roomMemberIds(roomId)
        // Unlike ensureRoomKeyAndRefresh, no keyVersion is passed; errors are swallowed by
        // runCatching.
        e2ee.ensureRoomKey(roomId, members, forceRefresh = true)
    }
    if (_selectedRoom.value?.id == roomId) {
        socket.refreshActiveRoomHistory()
    }
}
