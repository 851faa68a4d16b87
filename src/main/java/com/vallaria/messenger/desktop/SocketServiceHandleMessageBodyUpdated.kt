/*
 * Maps an edited message, notifies the callback, then swaps in the new version where the open
 * conversation already holds that id.
 */
package com.vallaria.messenger.desktop

internal suspend fun SocketService.handleMessageBodyUpdated(raw: ChatMessage) {
    val msg = runCatching { mapDmMessages?.invoke(listOf(raw)) }.getOrNull().orEmpty().firstOrNull() ?: raw
    onMessageBodyUpdated?.invoke(msg)
    val active = activeContactId ?: return
    if (msg.fromId != active && msg.toId != active) return
    // Messages not already in the list are not added.
    _messages.value = _messages.value.map { m -> if (m.id == msg.id) msg else m }
}
