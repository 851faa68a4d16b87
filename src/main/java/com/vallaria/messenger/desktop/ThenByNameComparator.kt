/*
 * Adds a final case-insensitive name tie-breaker to a contact comparator, forming the outermost
 * layer of the contact list order.
 */
package com.vallaria.messenger.desktop

import kotlin.comparisons.compareValues

/**
 * Ties under base fall back to case-insensitive display name, ascending.
 */
internal class ThenByNameComparator(
    private val base: Comparator<ContactBuddy>,
) : Comparator<ContactBuddy> {
    override fun compare(a: ContactBuddy, b: ContactBuddy): Int {
        val pr = base.compare(a, b)
        if (pr != 0) return pr
        return compareValues(a.displayName.lowercase(), b.displayName.lowercase())
    }
}
