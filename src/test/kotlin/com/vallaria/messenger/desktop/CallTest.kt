/*
 * Tests one-to-one calls end to end: the local DesktopController `c` places or receives calls, and
 * the peer JVM is steered by text commands whose replies report its call and connection state. One
 * AliceAndBob setup is built before all tests and closed after them, so every test shares one
 * controller, server and peer. Call state changes arrive asynchronously on StateFlows, so the
 * tests wait with `eventually`. Two tests push hand-built signalling into processRemoteIce and
 * processRemoteOffer without going through the server. One test runs the camera probe in a child
 * JVM and checks its exit code.
 */
package com.vallaria.messenger.desktop

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.media.MediaDevices
import dev.onvoid.webrtc.media.audio.AudioOptions
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Job 14: alice here calls bob in a peer JVM (WebRTC over the stand-in's STUN; needs PulseAudio). */
class CallTest {
    /**
     * The getters read through `setup`, so touching them before `up` runs throws the lateinit
     * uninitialized-property error.
     */
    companion object {
        private lateinit var setup: AliceAndBob
        private val server get() = setup.server
        private val bob get() = setup.bob
        private val c get() = setup.c

        @JvmStatic
        @BeforeAll
        fun up() {
            // Built once per class, not once per test, so a call left open by one test is still
            // open in the next.
            setup = AliceAndBob()
        }

        @JvmStatic
        @AfterAll
        fun down() = setup.close()
    }

    @Test
    fun `an accepted call connects both sides and hanging up ends both`() {
        // Places an audio-only call to contact 2; the next line waits until the session reports
        // ringing.
        c.startCall(c.contact(2), video = false)
        eventually("ringing") { c.socket.callSession.value?.state == "ringing" }
        // The accept is sent only after ringing is observed, so it meets a live call session.
        bob.cmd("accept")
        // The wait is longer because both the signalling state and the WebRTC connection state
        // must reach connected.
        eventually("connected", 20_000) { c.socket.callSession.value?.state == "connected" && c.webrtc.connectionState.value == "connected" }
        // The peer's reply holds its session state and its connection state, separated by a space.
        assertEquals("connected connected", bob.cmd("call connected"))
        // endCall resets local state before it returns: the two asserts after it read the state
        // without waiting.
        c.endCall()
        assertEquals(null, c.socket.callSession.value)
        assertEquals("idle", c.webrtc.connectionState.value)
        assertEquals("none idle", bob.cmd("call none"))
    }

    @Test
    fun `a declined call ends with a toast`() {
        // The peer declines without the test first waiting for ringing; the local session then
        // ends and the toast carries the reason.
        c.startCall(c.contact(2), video = true)
        bob.cmd("decline")
        eventually("call ended") { c.socket.callSession.value == null }
        assertEquals("Call declined", c.socket.toast.value)
        assertEquals("idle", c.webrtc.connectionState.value)
        assertEquals("none idle", bob.cmd("call none"))
    }

    @Test
    fun `hanging up while the media is being prepared releases it and sends no offer`() {
        // Unconfined: the collector runs in the preparing thread, so the hang-up lands inside the preparation.
        val hangUp = c.scope.launch(Dispatchers.Unconfined) { c.webrtc.connectionState.first { it == "preparing" }; c.endCall() }
        // The call moves the connection state through preparing, which fires the hang-up collector
        // launched above while media setup is still running.
        c.startCall(c.contact(2), video = true)
        bob.cmd("accept")
        // Waits until actionError is non-null, which is how the interrupted preparation reports
        // that it stopped.
        eventually("the preparation to stop") { c.actionError.value }
        // The hang-up coroutine must already have finished, so it ran inside the preparation.
        assertTrue(hangUp.isCompleted)
        // No prepared media remains for contact 2, so the preparation released what it had.
        assertFalse(c.webrtc.isPreparedFor(2))
        assertEquals("idle", c.webrtc.connectionState.value)
        assertEquals("none idle", bob.cmd("call none"))
        // Clears the expected error so the shared controller starts the next test without one.
        c.clearActionError()
    }

    /** An audio offer from a plain peer connection, standing in for a caller the stand-in does not relay. */
    private fun audioOffer(): String {
        // A separate factory and peer connection with one audio track give createOffer media to
        // describe; the empty observer lambda ignores this connection's own ICE candidates.
        val f = PeerConnectionFactory()
        val pc = f.createPeerConnection(RTCConfiguration()) { }
        pc.addTrack(f.createAudioTrack("a", f.createAudioSource(AudioOptions())), listOf("s"))
        // The observer completes this future from a callback; the get below waits at most ten
        // seconds and rethrows a failure.
        val sdp = CompletableFuture<String>()
        pc.createOffer(RTCOfferOptions(), object : CreateSessionDescriptionObserver {
            override fun onSuccess(d: RTCSessionDescription) { sdp.complete(d.sdp) }
            override fun onFailure(error: String?) { sdp.completeExceptionally(IllegalStateException(error)) }
        })
        // Only the SDP text is returned; the connection is closed and the factory disposed once
        // that text is read.
        return sdp.get(10, TimeUnit.SECONDS).also { pc.close(); f.dispose() }
    }

    @Test
    fun `an ICE candidate that arrives before the offer is still tried`() {
        // A local UDP socket acts as the remote ICE endpoint: the candidate points at its port, so
        // a connectivity check from the controller arrives here.
        DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { udp ->
            udp.soTimeout = 10_000
            // A host candidate for component 1 on loopback, at the socket's ephemeral port.
            val candidate = "candidate:1 1 udp 2122260223 127.0.0.1 ${udp.localPort} typ host generation 0"
            runBlocking {
                // The candidate for contact 4 arrives before any offer exists, so the controller
                // has to keep it until the offer sets the remote description.
                c.processRemoteIce(4, JSONObject().put("candidate", candidate).put("sdpMid", "0").put("sdpMLineIndex", 0))
                c.processRemoteOffer(4, JSONObject().put("type", "offer").put("sdp", audioOffer()))
            }
            assertEquals(null, c.actionError.value)
            // Receives one datagram; only its first two bytes are checked.
            val check = DatagramPacket(ByteArray(1500), 1500).also(udp::receive).data
            // A STUN message starts with its type in two big-endian bytes: bytes 0x00 and 0x01
            // give (0 shl 8) or 1 = 1, a Binding Request.
            assertEquals(1, (check[0].toInt() shl 8) or check[1].toInt(), "a STUN binding request")
        }
        // Ends the session that the offer opened, so the controller is idle for the next test.
        c.endCall()
        assertEquals("idle", c.webrtc.connectionState.value)
    }

    @Test
    fun `the impolite caller drops an offer that collides with its own call`() {
        // The outgoing call placed first is what makes the local side the impolite party when the
        // offers collide.
        c.startCall(c.contact(2), video = false)
        // The peer reports ringing with an idle connection, so the outgoing call is live before
        // the colliding offer arrives.
        assertEquals("ringing idle", bob.cmd("call ringing"))
        // An offer from the same contact now collides with the outgoing call; the controller drops
        // it without raising an error.
        runBlocking { c.processRemoteOffer(2, JSONObject().put("type", "offer").put("sdp", audioOffer())) }
        assertEquals(null, c.actionError.value)
        assertFalse(c.webrtc.isPreparedFor(2), "no answer prepared")
        assertEquals("idle", c.webrtc.connectionState.value)
        c.endCall()
        // Only the session half of the peer's reply is checked here.
        assertEquals("none", bob.cmd("call none").substringBefore(' '))
    }

    @Test
    fun `the camera probe run by itself tells no camera (2) from a camera it started (0) or could not (1)`() {
        // Runs CameraProbeMain in a new JVM with the same java binary, preferring Surefire's test
        // class path and falling back to java.class.path, so its exit code reflects only the
        // probe.
        val probe = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path,
            "-cp", System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path"),
            CameraProbeMain::class.java.name,
        ).start()
        // Fails if the probe runs longer than thirty seconds; exitValue below is valid only after
        // the process has ended.
        assertTrue(probe.waitFor(30, TimeUnit.SECONDS))
        // With no capture device the probe must exit 2; otherwise it exits 0 or 1, depending on
        // whether it could start a camera.
        if (MediaDevices.getVideoCaptureDevices().isEmpty()) assertEquals(2, probe.exitValue())
        else assertTrue(probe.exitValue() in 0..1)
    }
}
