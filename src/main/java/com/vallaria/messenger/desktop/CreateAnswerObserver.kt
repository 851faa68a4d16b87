/*
 * Adapts the WebRTC answer-creation callback to a coroutine: success resumes the waiting
 * continuation with the description, and failure resumes it with an exception.
 */
package com.vallaria.messenger.desktop

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.RTCSessionDescription
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class CreateAnswerObserver(
    private val cont: CancellableContinuation<RTCSessionDescription>,
) : CreateSessionDescriptionObserver {
    override fun onSuccess(description: RTCSessionDescription) {
        cont.resume(description)
    }

    override fun onFailure(error: String?) {
        // A null error message falls back to a fixed text.
        cont.resumeWithException(Exception(error ?: "createAnswer failed"))
    }
}
