/*
 * Encrypts a JSON object holding the sticker URL for the room's members, then sends it.
 */
package com.vallaria.messenger.desktop

import org.json.JSONObject

internal suspend fun DesktopController.sendSticker(url: String, room: RoomInfo) {
    val plain = JSONObject().put("url", url).toString()
    val wire = e2ee.encryptRoomText(plain, room.id, socket.roomMemberIds(room.id))
    socket.sendRoomSticker(room.id, wire)
}
