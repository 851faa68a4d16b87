/*
 * Replaces the conversation with loaded history, keeping only unconfirmed optimistic entries
 * (negative ids).
 */
package com.vallaria.messenger.desktop

internal suspend fun SocketService.loadMessageHistory(list: List<ChatMessage>, contactId: Int) {
    val incoming = runCatching { mapDmMessages?.invoke(list) }.getOrNull() ?: list
    onMessageHistory?.invoke(contactId, incoming)
    // Earlier confirmed messages are dropped; pending entries stay ahead of the history.
    val pending = _messages.value.filter { it.id < 0 }
    _messages.value = (pending + incoming).distinctBy { it.id }
}
