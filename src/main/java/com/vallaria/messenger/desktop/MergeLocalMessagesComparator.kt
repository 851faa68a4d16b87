/*
 * Orders chat messages by ascending id using compareValues, which places null ids first.
 */
package com.vallaria.messenger.desktop

class MergeLocalMessagesComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.id, b.id)
}
