/*
 * Handles a pushed chat message: maps it, notifies listeners and the contact preview, then appends
 * it to the open conversation.
 */
package com.vallaria.messenger.desktop

internal suspend fun SocketService.handleIncomingMessage(raw: ChatMessage) {
    // If the mapping throws or yields nothing, the raw message is used.
    val msg = runCatching { mapDmMessages?.invoke(listOf(raw)) }.getOrNull().orEmpty().firstOrNull() ?: raw
    onIncomingMessage?.invoke(msg)
    touchContactPreview(msg)
    val active = activeContactId ?: return
    if (msg.fromId != active && msg.toId != active) return
    _messages.value = (_messages.value + msg).distinctBy { it.id }
}
