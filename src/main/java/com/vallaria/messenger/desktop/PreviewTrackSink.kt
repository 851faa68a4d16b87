/*
 * Turns frames from a WebRTC video track into bitmaps published to the manager's local or remote
 * preview, skipping frames while that preview is disabled or the gate refuses them.
 */
package com.vallaria.messenger.desktop

import dev.onvoid.webrtc.media.video.VideoFrame
import dev.onvoid.webrtc.media.video.VideoTrackSink

internal class PreviewTrackSink(
    private val local: Boolean,
    private val manager: WebRtcCallManager,
    private val gate: WebRtcCallManager.FrameGate,
) : VideoTrackSink {
    override fun onVideoFrame(frame: VideoFrame) {
        try {
            if (local && manager.localPreviewDisabled.get()) return
            if (!local && manager.remotePreviewDisabled.get()) return
            if (!gate.allow()) return
            // A null conversion result drops the frame silently.
            val bitmap = WebRtcCallManager.videoFrameToBitmapSafe(frame) ?: return
            if (local) {
                manager._localFrame.value = bitmap
            } else {
                manager._remoteFrame.value = bitmap
            }
        } catch (e: Throwable) {
            // A failing preview frame is reported to the manager instead of being propagated.
            manager.onPreviewFailure(local)
        } finally {
            // Runs on every path, early returns included, and a release error is swallowed.
            runCatching { frame.release() }
        }
    }
}
