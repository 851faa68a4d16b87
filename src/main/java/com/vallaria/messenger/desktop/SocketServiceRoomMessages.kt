/*
 * Replaces the room's message list with the mapped batch, or with the raw list if the mapper is
 * unset, throws or returns null.
 */
package com.vallaria.messenger.desktop

internal suspend fun SocketService.decryptRoomMessages(raw: List<ChatMessage>) {
    val decrypted = runCatching { mapRoomMessages?.invoke(raw) }.getOrDefault(raw) ?: raw
    _roomMessages.value = decrypted
}
