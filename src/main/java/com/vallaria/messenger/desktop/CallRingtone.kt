/*
 * Loops a bundled WAV ringtone at the clip's highest gain until stopped. start and stop are
 * synchronized and share clipRef, and start always stops and releases the previous clip first, so
 * clipRef holds at most one clip.
 */
package com.vallaria.messenger.desktop

import java.io.BufferedInputStream
import java.util.concurrent.atomic.AtomicReference
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.FloatControl

object CallRingtone {
    private val clipRef = AtomicReference<Clip?>(null)
    private const val RINGTONE_RESOURCE = "/sounds/ringtone-incoming.wav"

    @Synchronized
    fun start() {
        stop()
        // Any audio failure is swallowed and leaves no ringtone playing. A missing resource
        // returns quietly. The streams are closed once the clip holds the sound.
        runCatching {
            val resource = CallRingtone::class.java.getResourceAsStream(RINGTONE_RESOURCE) ?: return
            val stream = BufferedInputStream(resource)
            val ais: AudioInputStream = AudioSystem.getAudioInputStream(stream)
            val clip = AudioSystem.getClip()
            // If open fails, the clip is closed before the error is rethrown to the outer
            // runCatching.
            ais.use { runCatching { clip.open(it) }.onFailure { clip.close() }.getOrThrow() }
            applyMaxVolume(clip)
            clip.loop(Clip.LOOP_CONTINUOUSLY)
            clip.start()
            // The clip is stored only after playback starts, so a failure leaves clipRef null and
            // stop has nothing to release.
            clipRef.set(clip)
        }
    }

    @Synchronized
    fun stop() {
        // getAndSet(null) makes a repeated stop a no-op.
        val clip = clipRef.getAndSet(null) ?: return
        runCatching {
            clip.stop()
            clip.flush()
            clip.close()
        }
    }

    private fun applyMaxVolume(clip: Clip) {
        runCatching {
            // Gain is raised only where MASTER_GAIN is supported; otherwise the clip keeps its
            // default volume.
            if (!clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) return
            val ctrl = clip.getControl(FloatControl.Type.MASTER_GAIN) as FloatControl
            ctrl.value = ctrl.maximum
        }
    }
}
