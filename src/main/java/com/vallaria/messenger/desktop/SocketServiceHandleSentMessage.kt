/*
 * Confirms a sent message: maps it, notifies listeners and the contact preview, then replaces
 * matching optimistic entries in the open conversation with the server copy.
 */
package com.vallaria.messenger.desktop

internal suspend fun SocketService.handleSentMessage(raw: ChatMessage) {
    val msg = runCatching { mapDmMessages?.invoke(listOf(raw)) }.getOrNull().orEmpty().firstOrNull() ?: raw
    onMessageSent?.invoke(msg)
    touchContactPreview(msg)
    val active = activeContactId ?: return
    if (msg.toId != active && msg.fromId != active) return
    // Drop optimistic (negative id) entries that the confirmed message replaces
    val pending = _messages.value.filterNot { optimistic ->
        optimistic.id < 0 &&
            (
                (!msg.clientMessageId.isNullOrBlank() && optimistic.clientMessageId == msg.clientMessageId) ||
                    (optimistic.body == msg.body && optimistic.toId == msg.toId)
                )
    }
    _messages.value = (pending + msg).distinctBy { it.id }
}
