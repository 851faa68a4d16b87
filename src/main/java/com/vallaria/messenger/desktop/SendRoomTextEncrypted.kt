package com.vallaria.messenger.desktop

// Does not send anything if encryption fails; the error reaches the caller.
internal suspend fun DesktopController.sendRoomTextEncrypted(text: String, roomId: Int) {
    // Recipients are the member ids socket reports at this moment.
    val wire = e2ee.encryptRoomText(text, roomId, socket.roomMemberIds(roomId))
    socket.sendRoomText(roomId, wire)
}
