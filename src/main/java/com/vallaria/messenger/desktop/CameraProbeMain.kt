/*
 * Enumerates video capture devices and tries each one on a single shared source until one starts,
 * choosing a small capture format per device. After a successful start the camera runs briefly,
 * then the source is stopped and disposed. Every path ends in exitProcess, and unexpected errors
 * release the source first.
 */
package com.vallaria.messenger.desktop

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.media.MediaDevices
import dev.onvoid.webrtc.media.video.VideoCaptureCapability
import dev.onvoid.webrtc.media.video.VideoDevice
import dev.onvoid.webrtc.media.video.VideoDeviceSource
import kotlin.system.exitProcess

/**
 * Tries to start the first usable camera at a small resolution and reports the result as exit code:
 * 0 when a camera started, 1 when none could be started, 2 when no camera is present.
 */
object CameraProbeMain {
    @JvmStatic
    fun main(args: Array<String>) {
        var src: VideoDeviceSource? = null
        try {
            PeerConnectionFactory()
            // A null device list is treated as empty, which leads to exit code 2.
            val devices: List<VideoDevice> = MediaDevices.getVideoCaptureDevices() ?: emptyList()
            if (devices.isEmpty()) {
                exitProcess(2)
            }
            src = VideoDeviceSource()
            var started = false
            for (d in devices) {
                try {
                    src.setVideoCaptureDevice(d)
                    // If capabilities cannot be queried, the empty list forces the 320x240 at 15
                    // fallback below.
                    val caps = try {
                        MediaDevices.getVideoCaptureCapabilities(d)
                    } catch (_: Throwable) {
                        emptyList<VideoCaptureCapability>()
                    }
            // Example: with 1280x720, 640x480 and 320x240, the first is out of range and the
            // smallest remaining area (76,800 pixels) selects 320x240.
            val preferred = caps.filter { it.width in 160..640 && it.height in 120..480 }
            val cap = preferred.minByOrNull { it.width * it.height }
                ?: caps.minByOrNull { it.width * it.height }
                ?: VideoCaptureCapability(320, 240, 15)
            src.setVideoCaptureCapability(cap)
            src.start()
            started = true
            break
        } catch (_: Exception) {
                    // The shared source is stopped before the next device is tried, and errors
                    // from stop are ignored.
                    try {
                        src.stop()
                    } catch (_: Throwable) {
                    }
                }
            }
            if (!started) exitProcess(1)
            Thread.sleep(1200)
            try {
                src.stop()
            } catch (_: Throwable) {
            }
            try {
                src.dispose()
            } catch (_: Throwable) {
            }
            // Cleared so the outer handler does not stop or dispose the released source again.
            src = null
            exitProcess(0)
        } catch (_: Throwable) {
            try {
                src?.stop()
            } catch (_: Throwable) {
            }
            try {
                src?.dispose()
            } catch (_: Throwable) {
            }
            exitProcess(1)
        }
    }
}
