/*
 * Passes a remote WebRTC answer to the call engine and shows any failure's message as the action
 * error.
 */
package com.vallaria.messenger.desktop

import org.json.JSONObject

internal suspend fun DesktopController.processRemoteAnswer(fromId: Int, answer: JSONObject) {
    runCatching {
        webrtc.handleRemoteAnswer(fromId, answer)
    }.onFailure { _actionError.value = it.message }
}
