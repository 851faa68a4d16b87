/*
 * Adapts the WebRTC set-local-description callback to a coroutine, resuming with Unit on success
 * or with an exception holding the error text, or a fixed message when that is null.
 */
package com.vallaria.messenger.desktop

import dev.onvoid.webrtc.SetSessionDescriptionObserver
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class SetLocalDescriptionObserver(
    private val cont: CancellableContinuation<Unit>,
) : SetSessionDescriptionObserver {
    override fun onSuccess() {
        cont.resume(Unit)
    }

    override fun onFailure(error: String?) {
        cont.resumeWithException(Exception(error ?: "setLocalDescription failed"))
    }
}
