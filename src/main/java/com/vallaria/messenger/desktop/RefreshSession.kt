/*
 * Renews the session through the API; on success updates the user and reconnects the socket, and
 * any failure signs out.
 */
package com.vallaria.messenger.desktop

suspend fun DesktopController.refreshSession() {
    runCatching { api.refresh() }
        .onSuccess { session ->
            _user.value = session.user
            socket.updateToken(session.accessToken)
            socket.connect(session.accessToken)
        }
        .onFailure { signOut() }
}
