/*
 * Exposes signOut as a suspend function that simply delegates to it.
 */
package com.vallaria.messenger.desktop

suspend fun DesktopController.signOutSuspend() {
    signOut()
}
