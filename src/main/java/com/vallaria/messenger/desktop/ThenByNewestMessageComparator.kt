/*
 * Wraps a contact comparator and breaks its ties by lastMessageAt, newest first. The timestamps
 * are compared as plain strings.
 */
package com.vallaria.messenger.desktop

import kotlin.comparisons.compareValues

internal class ThenByNewestMessageComparator(
    private val base: Comparator<ContactBuddy>,
) : Comparator<ContactBuddy> {
    override fun compare(a: ContactBuddy, b: ContactBuddy): Int {
        val pr = base.compare(a, b)
        // A null lastMessageAt compares as an empty string, so those contacts sort last among
        // ties.
        if (pr != 0) return pr
        // Descending: greater lastMessageAt first.
        return compareValues(b.lastMessageAt ?: "", a.lastMessageAt ?: "")
    }
}
