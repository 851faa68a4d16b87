/*
 * Takes one incoming message through the optional room mapper, passes it to the room listener, and
 * appends it to the open room's message list.
 */
package com.vallaria.messenger.desktop

import org.json.JSONObject

internal suspend fun SocketService.handleIncomingMessage(rawMsg: ChatMessage, o: JSONObject) {
    // If the mapper is unset, throws, or returns null or an empty list, the raw message is used.
    val msgs = runCatching { mapRoomMessages?.invoke(listOf(rawMsg)) }.getOrDefault(listOf(rawMsg))
    val msg = msgs?.firstOrNull() ?: rawMsg
    val roomId = msg.roomId ?: o.optInt("roomId", -1).takeIf { it > 0 }
    if (roomId != null && roomId > 0) {
        onIncomingRoomMessage?.invoke(roomId, msg)
    }
    if (activeRoomId != null && roomId == activeRoomId) {
        val updated = (_roomMessages.value + msg)
            .distinctBy { it.id }
        _roomMessages.value = updated
    }
}
