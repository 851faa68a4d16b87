/*
 * Sorts contacts so that pinned ones come before unpinned ones.
 */
package com.vallaria.messenger.desktop

import kotlin.comparisons.compareValues

internal class PinnedFirstComparator : Comparator<ContactBuddy> {
    /**
     * The arguments are swapped, so true sorts before false: a pinned and b unpinned gives a
     * negative result, which puts a first.
     */
    override fun compare(a: ContactBuddy, b: ContactBuddy): Int =
        compareValues(b.pinned, a.pinned)
}
