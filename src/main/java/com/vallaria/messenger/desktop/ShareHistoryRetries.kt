/*
 * Shares history and room keys with sibling devices and reloads the active histories, repeating
 * this once after each wait.
 */
package com.vallaria.messenger.desktop

import kotlinx.coroutines.delay

internal suspend fun DesktopController.shareHistoryRetries() {
    // The waits add up, so the four rounds run about 0.8, 4.3, 14.3 and 36.3 seconds after the
    // call.
    val delays = longArrayOf(800, 3500, 10_000, 22_000)
    delays.forEach { ms ->
        delay(ms)
        // Each step has its own runCatching, so one failing step does not stop the others or later
        // rounds.
        runCatching { e2ee.shareHistoryWithSiblingDevices() }
        runCatching {
            val roomIds = socket.rooms.value.map { it.id }
            e2ee.shareRoomKeysWithSiblingDevices(roomIds, socket.roomMemberIdsByRoom())
        }
        runCatching { socket.refreshActiveChatHistory() }
        runCatching { socket.refreshActiveRoomHistory() }
    }
}
