/*
 * Adapts the WebRTC offer-creation callback to a coroutine, resuming the waiting continuation with
 * the created description or, on failure, with an exception.
 */
package com.vallaria.messenger.desktop

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.RTCSessionDescription
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class CreateOfferObserver(
    private val cont: CancellableContinuation<RTCSessionDescription>,
) : CreateSessionDescriptionObserver {
    override fun onSuccess(description: RTCSessionDescription) {
        cont.resume(description)
    }

    override fun onFailure(error: String?) {
        // Null error text is replaced by a fixed message.
        cont.resumeWithException(Exception(error ?: "createOffer failed"))
    }
}
