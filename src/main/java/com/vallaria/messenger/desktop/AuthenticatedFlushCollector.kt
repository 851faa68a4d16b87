/*
 * Collects a Boolean flow and calls the controller's flushPendingText each time true arrives;
 * false does nothing.
 */
package com.vallaria.messenger.desktop

import kotlinx.coroutines.flow.FlowCollector

internal class AuthenticatedFlushCollector(
    private val controller: DesktopController,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            controller.flushPendingText()
        }
    }
}
