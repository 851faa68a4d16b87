package com.vallaria.messenger.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceConnectionState
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.RTCSignalingState
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.MediaDevices
import dev.onvoid.webrtc.media.audio.AudioOptions
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.video.I420Buffer
import dev.onvoid.webrtc.media.video.VideoCaptureCapability
import dev.onvoid.webrtc.media.video.VideoDeviceSource
import dev.onvoid.webrtc.media.video.VideoFrame
import dev.onvoid.webrtc.media.video.VideoTrack
import dev.onvoid.webrtc.media.video.VideoTrackSink
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.swing.SwingUtilities
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.json.JSONObject

/**
 * Call media over WebRTC, signalled through [SocketService].
 *
 * - Offer/answer race: [makingOffer] + [polite] role (Perfect Negotiation).
 * - Preview failures disable local/remote preview without crashing call/audio.
 */
class WebRtcCallManager(
    private val scope: CoroutineScope,
    private val socket: SocketService,
) {
    private val factory: PeerConnectionFactory by lazy { PeerConnectionFactory() }

    private var peerConnection: RTCPeerConnection? = null
    private var localAudio: AudioTrack? = null
    private var localVideo: VideoTrack? = null
    private var videoSource: VideoDeviceSource? = null
    private var isVideoCall = false
    private var peerId: Int? = null
    private var mediaPrepared = false

    /** Perfect-negotiation: callee is polite (rollback on glare). */
    private var polite = false
    private var role = CallRole.IDLE
    private val makingOffer = AtomicBoolean(false)
    private val mediaMutex = Mutex()
    /**
     * Copy-on-write lets handleRemoteIce add entries without the mutex while flushPendingIce
     * iterates a snapshot.
     */
    private val pendingRemoteIce = CopyOnWriteArrayList<RTCIceCandidate>()
    private var remoteDescriptionSet = false

    private val _connectionState = MutableStateFlow("idle")
    val connectionState: StateFlow<String> = _connectionState.asStateFlow()

    private val _statusText = MutableStateFlow("")
    val statusText: StateFlow<String> = _statusText.asStateFlow()

    private val _muted = MutableStateFlow(false)
    val muted: StateFlow<Boolean> = _muted.asStateFlow()

    private val _videoEnabled = MutableStateFlow(false)
    val videoEnabled: StateFlow<Boolean> = _videoEnabled.asStateFlow()

    private val _cameraReady = MutableStateFlow(false)
    val cameraReady: StateFlow<Boolean> = _cameraReady.asStateFlow()

    internal val _remoteFrame = MutableStateFlow<ImageBitmap?>(null)
    val remoteFrame: StateFlow<ImageBitmap?> = _remoteFrame.asStateFlow()

    internal val _localFrame = MutableStateFlow<ImageBitmap?>(null)
    val localFrame: StateFlow<ImageBitmap?> = _localFrame.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private var iceServers: List<IceServerConfig> = defaultIce()

    private val localFrameGate = FrameGate()
    private val remoteFrameGate = FrameGate()
    internal val localPreviewDisabled = AtomicBoolean(false)
    internal val remotePreviewDisabled = AtomicBoolean(false)

    private enum class CallRole { IDLE, CALLER, CALLEE }

    fun isPreparedFor(peer: Int): Boolean =
        mediaPrepared && peerId == peer && peerConnection != null

    /** True while acting as the polite callee. */
    val isCalleeRole: Boolean get() = role == CallRole.CALLEE

    val isCallerRole: Boolean get() = role == CallRole.CALLER

    /** Marks this side as the impolite caller before any offer is created. */
    fun beginOutgoingCall(peer: Int) {
        role = CallRole.CALLER
        polite = false
        peerId = peer
    }

    fun updateIceServers(servers: List<IceServerConfig>) {
        // An empty list keeps the current servers. New servers take effect at the next peer
        // connection.
        if (servers.isNotEmpty()) iceServers = servers
    }

    suspend fun startAsCaller(peer: Int, video: Boolean) {
        var offer: JSONObject? = null
        mediaMutex.withLock {
            // The callee never creates the initial offer, which avoids glare with the caller's
            // offer.
            if (role == CallRole.CALLEE) return
            role = CallRole.CALLER
            polite = false
            // Existing media is reused only for the same peer and the same audio/video mode;
            // anything else rebuilds the peer connection.
            if (isPreparedFor(peer) && isVideoCall == video) {
                peerId = peer
                isVideoCall = video
            } else {
                ensureLocalMediaLocked(peer, video, statusPreparing = "Preparing media…")
            }
            _statusText.value = "Connecting…"
            makingOffer.set(true)
            try {
                offer = createOfferLocked()
            } finally {
                makingOffer.set(false)
            }
        }
        val offerJson = offer ?: return
        // The offer is sent after the lock is released, so socket I/O does not hold mediaMutex.
        socket.emitWebRtcOffer(peer, offerJson)
    }

    suspend fun startAsCallee(peer: Int, video: Boolean) {
        mediaMutex.withLock {
            // A side that is already calling this peer with prepared media keeps the caller role.
            if (role == CallRole.CALLER && isPreparedFor(peer)) return
            role = CallRole.CALLEE
            polite = true
            if (!isPreparedFor(peer)) {
                ensureLocalMediaLocked(peer, video, statusPreparing = "Preparing media…")
            }
            _statusText.value = "Connecting…"
        }
    }

    private suspend fun ensureLocalMediaLocked(peer: Int, video: Boolean, statusPreparing: String) {
        peerId = peer
        isVideoCall = video
        _error.value = null
        localPreviewDisabled.set(false)
        remotePreviewDisabled.set(false)
        _connectionState.value = "preparing"
        _statusText.value = statusPreparing
        // Camera probing and capture start block, so they run off the caller's thread. Teardown
        // comes first so that no old track or peer connection survives into the new call.
        withContext(Dispatchers.IO) {
            disposeLocalMediaOnly()
            runCatching { peerConnection?.close() }
            peerConnection = null
            remoteDescriptionSet = false
            mediaPrepared = false

            // Tracks must exist before the peer connection is built and they are added.
            // mediaPrepared is true only if a peer connection was actually created.
            prepareLocalMedia(video)
            createPeerConnection()
            addLocalTracks()
            mediaPrepared = peerConnection != null
        }
        // Hung up while preparing (cleanup() made the role IDLE): release what was made, and stop.
        if (role == CallRole.IDLE) {
            cleanup()
            throw IllegalStateException("Call ended")
        }
        if (mediaPrepared) {
            _connectionState.value = "ready"
        }
    }

    suspend fun handleRemoteOffer(fromId: Int, offer: JSONObject) {
        val answer = mediaMutex.withLock {
            if (peerId != null && peerId != fromId) return
            peerId = fromId
            // With no role yet, an outgoing call session means this side is the caller; the early
            // offer is dropped and this side keeps the impolite role.
            if (role == CallRole.IDLE) {
                val callSession = socket.callSession.value
                if (callSession != null && !callSession.incoming) {
                    role = CallRole.CALLER
                    polite = false
                    return
                }
                role = CallRole.CALLEE
                polite = true
            }
            // The impolite caller never answers a remote offer; its own offer takes precedence.
            if (role == CallRole.CALLER && !polite) return

            // Once the call is video, it stays video; otherwise the session's call type decides.
            val video = if (isVideoCall) true
            else socket.callSession.value?.callType.equals("video", ignoreCase = true)
            if (peerConnection == null || !mediaPrepared) {
                ensureLocalMediaLocked(fromId, video, statusPreparing = "Preparing media…")
            }
            handleOfferLocked(offer)
        } ?: return
        socket.emitWebRtcAnswer(fromId, answer)
        socket.patchCallSession { s ->
            s.copy(state = "connected", statusLine = "Connected")
        }
        _connectionState.value = "connected"
        _statusText.value = "Connected"
    }

    suspend fun handleRemoteAnswer(fromId: Int, answer: JSONObject) {
        mediaMutex.withLock {
            if (peerId != null && peerId != fromId) return
            handleAnswerLocked(answer)
        }
        socket.patchCallSession { s ->
            s.copy(state = "connected", statusLine = "Connected")
        }
        _connectionState.value = "connected"
        _statusText.value = "Connected"
    }

    suspend fun handleRemoteIce(fromId: Int, candidate: JSONObject) {
        if (peerId != null && peerId != fromId) return
        val cand = candidate.optString("candidate")
        // A blank candidate carries no address and is dropped.
        if (cand.isBlank()) return
        // A missing or JSON-null sdpMid becomes null rather than a string.
        val mid = if (candidate.has("sdpMid") && !candidate.isNull("sdpMid"))
            candidate.optString("sdpMid") else null
        // sdpMLineIndex is accepted as a number or a numeric string; anything else becomes 0.
        val index = when (val v = candidate.opt("sdpMLineIndex")) {
            is Number -> v.toInt()
            is String -> v.toIntOrNull() ?: 0
            else -> candidate.optInt("sdpMLineIndex", 0)
        }
        val ice = RTCIceCandidate(mid, index, cand)
        val pc = peerConnection
        // This runs without mediaMutex. Candidates that arrive before the remote description is
        // set are buffered and applied by flushPendingIce.
        if (pc != null && remoteDescriptionSet) {
            runCatching { pc.addIceCandidate(ice) }
        } else {
            pendingRemoteIce.add(ice)
        }
    }

    fun toggleMute() {
        // Muting disables the track instead of removing it, so no renegotiation is needed.
        val next = !_muted.value
        _muted.value = next
        localAudio?.setEnabled(!next)
        socket.patchCallSession { it.copy(muted = next) }
    }

    fun toggleVideo() {
        // Audio-only calls ignore the toggle. Without a camera track, video is forced off and the
        // error is reported.
        if (!isVideoCall) return
        if (localVideo == null) {
            _error.value = "Camera unavailable — audio only"
            _videoEnabled.value = false
            socket.patchCallSession { it.copy(videoEnabled = false) }
            return
        }
        val next = !_videoEnabled.value
        _videoEnabled.value = next
        localVideo?.setEnabled(next)
        // The last local image is cleared so no frozen frame is shown while video is off.
        if (!next) _localFrame.value = null
        socket.patchCallSession { it.copy(videoEnabled = next) }
    }

    fun hangup() {
        cleanup()
    }

    private fun prepareLocalMedia(video: Boolean) {
        val f = factory
        try {
            val audioOptions = AudioOptions().apply {
                echoCancellation = true
                autoGainControl = true
                noiseSuppression = true
            }
            val audioSource = f.createAudioSource(audioOptions)
            localAudio = f.createAudioTrack("yoyo_audio0", audioSource).apply {
                setEnabled(true)
            }
        } catch (t: Throwable) {
            localAudio = null
            _error.value = "Microphone unavailable: ${t.message ?: "error"}"
        }

        if (!video) {
            localVideo = null
            _videoEnabled.value = false
            _cameraReady.value = false
            return
        }

        // A probe reporting no device skips the in-process camera entirely. Other non-OK results
        // still attempt a guarded start.
        when (probeCameraSubprocess()) {
            ProbeResult.NO_DEVICE -> {
                disableLocalCamera("No camera found — continuing with audio only")
                return
            }
            ProbeResult.FAILED, ProbeResult.CRASHED -> {
                // Probe failed; still try one guarded in-process start.
            }
            ProbeResult.SKIPPED -> {
                // Probe could not run; still try guarded in-process start.
            }
            ProbeResult.OK -> {
                Thread.sleep(500)
            }
        }
        tryStartLocalCamera(f)
    }

    private fun disposeLocalMediaOnly() {
        runCatching { localAudio?.dispose() }
        runCatching { localVideo?.dispose() }
        runCatching { videoSource?.stop() }
        runCatching { videoSource?.dispose() }
        localAudio = null
        localVideo = null
        videoSource = null
        // The remote frame is cleared too, so nothing from the previous call remains visible.
        _localFrame.value = null
        _remoteFrame.value = null
        _videoEnabled.value = false
        _cameraReady.value = false
    }

    private fun disableLocalCamera(message: String) {
        runCatching { videoSource?.stop() }
        runCatching { videoSource?.dispose() }
        runCatching { localVideo?.dispose() }
        videoSource = null
        localVideo = null
        _localFrame.value = null
        _videoEnabled.value = false
        _cameraReady.value = false
        _error.value = message
        socket.patchCallSession { it.copy(videoEnabled = false) }
    }

    private fun tryStartLocalCamera(f: PeerConnectionFactory) {
        try {
            val devices = runCatching { MediaDevices.getVideoCaptureDevices() }.getOrElse { emptyList() }
            if (devices.isEmpty()) {
                disableLocalCamera("No camera found — continuing with audio only")
                return
            }
            val source = VideoDeviceSource()
            var started = false
            var lastErr: Exception? = null
            // One source is reused across devices; the first device that starts wins. After a
            // failure the source is stopped before the next device is tried.
            for (device in devices) {
                try {
                    source.setVideoCaptureDevice(device)
                    val caps = runCatching { MediaDevices.getVideoCaptureCapabilities(device) }
                        .getOrDefault(emptyList())
                    pickSafeCapability(caps)?.let { source.setVideoCaptureCapability(it) }
                    source.start()
                    started = true
                    break
                } catch (e: Exception) {
                    lastErr = e
                    runCatching { source.stop() }
                }
            }
            if (!started) {
                runCatching { source.dispose() }
                disableLocalCamera("Camera busy/unavailable — audio only (${lastErr?.message ?: "locked"})")
                return
            }
            videoSource = source
            val track = f.createVideoTrack("yoyo_video0", source).apply {
                setEnabled(true)
            }
            // No preview sink is attached once the local preview has been disabled; the track is
            // still sent.
            if (!localPreviewDisabled.get()) {
                track.addSink(safePreviewSink(local = true))
            }
            localVideo = track
            _videoEnabled.value = true
            _cameraReady.value = true
            _error.value = null
            socket.patchCallSession { it.copy(videoEnabled = true) }
        } catch (t: Throwable) {
            runCatching { videoSource?.stop() }
            runCatching { videoSource?.dispose() }
            videoSource = null
            localVideo = null
            disableLocalCamera("Camera unavailable: ${t.message ?: "error"} — audio only")
        }
    }

    private fun safePreviewSink(local: Boolean): VideoTrackSink {
        val gate = if (local) localFrameGate else remoteFrameGate
        // This runs on the WebRTC delivery thread; only the finished bitmap is handed to the Swing
        // thread.
        return VideoTrackSink { frame ->
            if (local && !ENABLE_LOCAL_FRAME_PREVIEW) return@VideoTrackSink
            if (!local && !ENABLE_REMOTE_FRAME_PREVIEW) return@VideoTrackSink
            if (local && localPreviewDisabled.get()) return@VideoTrackSink
            if (!local && remotePreviewDisabled.get()) return@VideoTrackSink
            if (!gate.allow()) return@VideoTrackSink
            try {
                val bitmap = videoFrameToBitmapSafe(frame)
                if (bitmap != null) {
                    SwingUtilities.invokeLater {
                        if (local) _localFrame.value = bitmap
                        else _remoteFrame.value = bitmap
                    }
                }
            } catch (_: Throwable) {
                // Any conversion failure turns off that preview until the next media setup or
                // cleanup; the call itself keeps running.
                onPreviewFailure(local)
            }
        }
    }

    internal fun onPreviewFailure(local: Boolean) {
        if (local) {
            // compareAndSet ensures that only the first failure clears the frame and reports the
            // error.
            if (!localPreviewDisabled.compareAndSet(false, true)) return
            _localFrame.value = null
            _error.value = "Local preview disabled (safe mode) — camera still sending"
        } else {
            if (!remotePreviewDisabled.compareAndSet(false, true)) return
            _remoteFrame.value = null
            _error.value = "Remote preview disabled (safe mode) — audio still active"
        }
    }

    private fun createPeerConnection() {
        // Buffered candidates are kept: they came from this call's peer before its offer was
        // applied (cleanup() drops those of an ended call).
        peerConnection?.close()
        remoteDescriptionSet = false
        val config = RTCConfiguration().apply {
            this@WebRtcCallManager.iceServers.forEach { ice ->
                this.iceServers.add(
                    RTCIceServer().apply {
                        urls.addAll(ice.urls)
                        ice.username?.let { username = it }
                        ice.credential?.let { password = it }
                    },
                )
            }
        }
        peerConnection = factory.createPeerConnection(
            config,
            object : PeerConnectionObserver {
                override fun onIceCandidate(candidate: RTCIceCandidate) {
                    // Candidates produced after cleanup, when no peer is set, are dropped.
                    val id = peerId ?: return
                    socket.emitWebRtcIce(
                        id,
                        JSONObject()
                            .put("candidate", candidate.sdp)
                            .put("sdpMid", candidate.sdpMid)
                            .put("sdpMLineIndex", candidate.sdpMLineIndex),
                    )
                }

                override fun onConnectionChange(state: RTCPeerConnectionState) {
                    val s = state.name.lowercase()
                    _connectionState.value = s
                    when (state) {
                        RTCPeerConnectionState.CONNECTED -> {
                            _statusText.value = "Connected"
                            socket.patchCallSession {
                                it.copy(state = "connected", statusLine = "Connected")
                            }
                        }
                        RTCPeerConnectionState.FAILED -> {
                            _statusText.value = "Connection failed"
                            _error.value = "WebRTC connection failed"
                        }
                        RTCPeerConnectionState.DISCONNECTED ->
                            _statusText.value = "Reconnecting…"
                        RTCPeerConnectionState.CLOSED ->
                            _statusText.value = "Call ended"
                        else -> Unit
                    }
                }

                override fun onIceConnectionChange(state: RTCIceConnectionState) {
                    if (state == RTCIceConnectionState.CONNECTED ||
                        state == RTCIceConnectionState.COMPLETED
                    ) {
                        _statusText.value = "Connected"
                        socket.patchCallSession {
                            it.copy(state = "connected", statusLine = "Connected")
                        }
                    }
                }

                override fun onTrack(transceiver: RTCRtpTransceiver) {
                    val track = transceiver.receiver.track ?: return
                    when (track.kind) {
                        "audio" -> Unit
                        "video" -> {
                            if (remotePreviewDisabled.get()) return
                            (track as VideoTrack).addSink(safePreviewSink(local = false))
                        }
                    }
                }
            },
        )
    }

    private fun addLocalTracks() {
        val pc = peerConnection ?: return
        // Audio and video share one stream id, so the remote side groups them together.
        val streamIds = listOf("yoyo_stream")
        localAudio?.let { pc.addTrack(it, streamIds) }
        localVideo?.let { pc.addTrack(it, streamIds) }
    }

    private suspend fun createOfferLocked(): JSONObject {
        val pc = peerConnection ?: throw IllegalStateException("No peer connection")
        val desc = suspendCancellableCoroutine<RTCSessionDescription> { cont ->
            pc.createOffer(
                RTCOfferOptions(),
                object : CreateSessionDescriptionObserver {
                    override fun onSuccess(description: RTCSessionDescription) = cont.resume(description)
                    override fun onFailure(error: String?) =
                        cont.resumeWithException(IllegalStateException(error ?: "createOffer failed"))
                },
            )
        }
        setLocalDescription(desc)
        return JSONObject().put("type", "offer").put("sdp", desc.sdp)
    }

    private suspend fun handleOfferLocked(offer: JSONObject): JSONObject? {
        val pc = peerConnection ?: throw IllegalStateException("No peer connection")
        val signaling = runCatching { pc.signalingState }.getOrNull()
        // Glare handling: a local offer is in progress or pending while a remote offer arrives.
        val offerCollision = makingOffer.get() || signaling == RTCSignalingState.HAVE_LOCAL_OFFER

        if (offerCollision) {
            // The impolite side ignores the colliding offer. The polite side rolls back its own
            // offer and answers; a failed rollback is ignored and the remote offer is still
            // applied.
            if (!polite) return null
            runCatching {
                setLocalDescription(RTCSessionDescription(RTCSdpType.ROLLBACK, ""))
            }
        }

        val sdp = offer.optString("sdp")
        setRemoteDescription(RTCSessionDescription(RTCSdpType.OFFER, sdp))
        // Buffered candidates can only be added once a remote description exists, so they are
        // flushed right after it is set.
        flushPendingIce()

        val answer = suspendCancellableCoroutine<RTCSessionDescription> { cont ->
            pc.createAnswer(
                RTCAnswerOptions(),
                object : CreateSessionDescriptionObserver {
                    override fun onSuccess(description: RTCSessionDescription) = cont.resume(description)
                    override fun onFailure(error: String?) =
                        cont.resumeWithException(IllegalStateException(error ?: "createAnswer failed"))
                },
            )
        }
        setLocalDescription(answer)
        return JSONObject().put("type", "answer").put("sdp", answer.sdp)
    }

    private suspend fun handleAnswerLocked(answer: JSONObject) {
        val pc = peerConnection ?: return
        val signaling = runCatching { pc.signalingState }.getOrNull()
        // A duplicate answer after negotiation has settled is ignored, since applying it in the
        // stable state would fail.
        if (signaling == RTCSignalingState.STABLE && pc.currentRemoteDescription != null) return
        val sdp = answer.optString("sdp")
        setRemoteDescription(RTCSessionDescription(RTCSdpType.ANSWER, sdp))
        flushPendingIce()
    }

    private suspend fun setLocalDescription(desc: RTCSessionDescription) {
        val pc = peerConnection ?: return
        suspendCancellableCoroutine<Unit> { cont ->
            pc.setLocalDescription(
                desc,
                object : SetSessionDescriptionObserver {
                    override fun onSuccess() = cont.resume(Unit)
                    override fun onFailure(error: String?) =
                        cont.resumeWithException(IllegalStateException(error ?: "setLocalDescription failed"))
                },
            )
        }
    }

    private suspend fun setRemoteDescription(desc: RTCSessionDescription) {
        val pc = peerConnection ?: return
        suspendCancellableCoroutine<Unit> { cont ->
            pc.setRemoteDescription(
                desc,
                object : SetSessionDescriptionObserver {
                    override fun onSuccess() {
                        // The flag is set before the coroutine resumes, so candidates arriving
                        // from here on go straight to the peer connection instead of the buffer.
                        remoteDescriptionSet = true
                        cont.resume(Unit)
                    }
                    override fun onFailure(error: String?) =
                        cont.resumeWithException(Exception(error ?: "setRemoteDescription failed"))
                },
            )
        }
    }

    private fun flushPendingIce() {
        val pc = peerConnection ?: return
        for (c in pendingRemoteIce) {
            runCatching { pc.addIceCandidate(c) }
            // Removed one by one: a candidate buffered after the snapshot stays for the next flush.
            pendingRemoteIce.remove(c)
        }
    }

    fun cleanup() {
        mediaPrepared = false
        role = CallRole.IDLE
        polite = false
        makingOffer.set(false)
        disposeLocalMediaOnly()
        runCatching { peerConnection?.close() }
        peerConnection = null
        peerId = null
        remoteDescriptionSet = false
        pendingRemoteIce.clear()
        localPreviewDisabled.set(false)
        remotePreviewDisabled.set(false)
        // The gates are reset so the next call's first frames are timed afresh.
        localFrameGate.reset()
        remoteFrameGate.reset()
        _connectionState.value = "idle"
        _statusText.value = ""
        _muted.value = false
        _error.value = null
    }

    internal class FrameGate {
        private val lastMs = AtomicLong(0)
        private val tick = AtomicInteger(0)

        fun allow(): Boolean {
            val now = System.currentTimeMillis()
            val prev = lastMs.get()
            // Frames that clear the 100 ms interval are then alternately dropped and converted, so
            // at most about 5 frames per second are converted. At 30 fps, a frame clears the
            // interval about every 133 ms and every second one is converted, roughly one every 267
            // ms. A failed compareAndSet means another thread took this slot, so this frame is
            // dropped.
            if (now - prev < MIN_FRAME_INTERVAL_MS) return false
            if (!lastMs.compareAndSet(prev, now)) return false
            return tick.incrementAndGet() % 2 == 0
        }

        fun reset() {
            lastMs.set(0L)
            tick.set(0)
        }
    }

    companion object {
        private const val ENABLE_LOCAL_CAMERA = true
        private const val ENABLE_LOCAL_FRAME_PREVIEW = true
        private const val ENABLE_REMOTE_FRAME_PREVIEW = true

        private const val MAX_PREVIEW_W = 640
        private const val MAX_PREVIEW_H = 480
        private const val MIN_FRAME_INTERVAL_MS = 100L

        /**
         * These are public STUN servers without credentials, used until updateIceServers supplies
         * a non-empty list.
         */
        private fun defaultIce(): List<IceServerConfig> = listOf(
            IceServerConfig(listOf("stun:stun.l.google.com:19302")),
            IceServerConfig(listOf("stun:stun1.l.google.com:19302")),
        )

        private fun pickSafeCapability(caps: List<VideoCaptureCapability>): VideoCaptureCapability? {
            // An empty capability list yields an assumed 320x240 at 15 fps. Otherwise the smallest
            // mode within 640x480 is chosen, or the smallest overall if none fits.
            if (caps.isEmpty()) {
                return VideoCaptureCapability(320, 240, 15)
            }
            val candidates = caps.filter { it.width in 160..MAX_PREVIEW_W && it.height in 120..MAX_PREVIEW_H }
            return candidates.minByOrNull { it.width * it.height }
                ?: caps.minByOrNull { it.width * it.height }
        }

        private enum class ProbeResult { OK, FAILED, NO_DEVICE, CRASHED, SKIPPED }

        @Volatile
        private var probeCache: ProbeResult? = null

        private fun resolveProbeJavaBin(): String? {
            val sep = File.separator
            val fromHome = File(System.getProperty("java.home"), "bin${sep}java.exe").takeIf { it.isFile }
                ?: File(System.getProperty("java.home"), "bin${sep}java").takeIf { it.isFile }
            return fromHome?.absolutePath
                ?: ProcessHandle.current().info().command().orElse(null)?.takeIf { cmd ->
                    val lower = cmd.lowercase()
                    lower.endsWith("${sep}java.exe") || lower.endsWith("${sep}javaw.exe") ||
                        lower.endsWith("${sep}java") || lower.endsWith("${sep}javaw")
                }
        }

        /** Subprocess camera probe — keeps native camera crashes out of this process. */
        private fun probeCameraSubprocess(): ProbeResult {
            // Only OK is cached. Every other result re-runs the probe on the next video call, so a
            // camera that was busy or missing can be picked up later.
            probeCache?.let { if (it == ProbeResult.OK) return it }
            return runCatching {
                // Each `return` inside runCatching leaves probeCameraSubprocess directly. Any
                // exception thrown while launching falls through to SKIPPED.
                val javaBin = resolveProbeJavaBin() ?: return ProbeResult.SKIPPED
                val cp = System.getProperty("java.class.path")
                if (cp.isNullOrBlank()) return ProbeResult.SKIPPED
                // Skip when the classpath doesn't look like it carries the app's classes.
                if (!cp.contains("desktop", ignoreCase = true) &&
                    !cp.contains("yoyo", ignoreCase = true) &&
                    !cp.contains("classes", ignoreCase = true)
                ) {
                    return ProbeResult.SKIPPED
                }
                val proc = ProcessBuilder(
                    javaBin,
                    "-Xmx192m",
                    "-Djava.awt.headless=true",
                    "-cp",
                    cp,
                    CameraProbeMain::class.java.name,
                ).redirectError(ProcessBuilder.Redirect.DISCARD)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start()
                // This blocks the calling IO thread, with mediaMutex held, for up to 12 seconds. A
                // probe that hangs is killed and treated as FAILED.
                val finished = proc.waitFor(12, TimeUnit.SECONDS)
                if (!finished) {
                    proc.destroyForcibly()
                    return ProbeResult.FAILED
                }
                // Exit 0 means OK, 2 means no device and 1 means failed. Any other code, such as
                // one from a native crash, is CRASHED.
                val result = when (proc.exitValue()) {
                    0 -> ProbeResult.OK
                    2 -> ProbeResult.NO_DEVICE
                    1 -> ProbeResult.FAILED
                    else -> ProbeResult.CRASHED
                }
                if (result == ProbeResult.OK) probeCache = result
                result
            }.getOrElse { ProbeResult.SKIPPED }
        }

        /** Bitmap decode — validates frame geometry before ByteBuffer.get(index). */
        internal fun videoFrameToBitmapSafe(frame: VideoFrame): ImageBitmap? = runCatching {
            val buffer = frame.buffer ?: return@runCatching null
            val w = buffer.width
            val h = buffer.height
            if (w <= 0 || h <= 0) return@runCatching null
            // Oversized frames are skipped, not scaled. This bounds the per-pixel conversion cost
            // on the capture thread and leaves the last preview image in place.
            if (w > MAX_PREVIEW_W || h > MAX_PREVIEW_H) return@runCatching null
            val i420 = buffer as? I420Buffer ?: return@runCatching null
            val yBuf = i420.dataY ?: return@runCatching null
            val uBuf = i420.dataU ?: return@runCatching null
            val vBuf = i420.dataV ?: return@runCatching null
            val yStride = i420.strideY
            val uStride = i420.strideU
            val vStride = i420.strideV
            // Rounding up covers odd sizes: w = 5 needs 3 chroma columns.
            val halfH = (h + 1) / 2
            val halfW = (w + 1) / 2
            if (yStride < w || uStride < halfW || vStride < halfW) return@runCatching null
            if (!planeHasRows(yBuf, yStride, h, w)) return@runCatching null
            if (!planeHasRows(uBuf, uStride, halfH, halfW)) return@runCatching null
            if (!planeHasRows(vBuf, vStride, halfH, halfW)) return@runCatching null

            val rgba = ByteArray(w * h * 4)
            var o = 0
            for (row in 0 until h) {
                for (col in 0 until w) {
                    val yIndex = row * yStride + col
                    // I420 chroma is subsampled 2x2, so each U/V sample covers a 2x2 block of luma
                    // pixels; row / 2 and col / 2 select it.
                    val uIndex = (row / 2) * uStride + col / 2
                    val vIndex = (row / 2) * vStride + col / 2
                    val y = yBuf.get(yIndex).toInt() and 0xFF
                    val u = (uBuf.get(uIndex).toInt() and 0xFF) - 128
                    val v = (vBuf.get(vIndex).toInt() and 0xFF) - 128
                    // These are the full-range BT.601 coefficients, with U and V centred on 128.
                    // For example, y = 128 and u = v = 0 gives grey (128, 128, 128). Results are
                    // clamped because saturated chroma can push a channel past 0..255.
                    val r = (y + 1.402 * v).toInt().coerceIn(0, 255)
                    val g = (y - 0.344136 * u - 0.714136 * v).toInt().coerceIn(0, 255)
                    val b = (y + 1.772 * u).toInt().coerceIn(0, 255)
                    rgba[o++] = r.toByte()
                    rgba[o++] = g.toByte()
                    rgba[o++] = b.toByte()
                    rgba[o++] = 0xFF.toByte()
                }
            }
            val (outW, outH, outRgba) = when (normalizeRotationDegrees(frame.rotation)) {
                // A quarter turn swaps the output width and height.
                90 -> Triple(h, w, rotateRgba90Cw(rgba, w, h))
                180 -> Triple(w, h, rotateRgba180(rgba, w, h))
                270 -> Triple(h, w, rotateRgba270Cw(rgba, w, h))
                else -> Triple(w, h, rgba)
            }
            val info = ImageInfo(outW, outH, ColorType.RGBA_8888, ColorAlphaType.OPAQUE)
            Image.makeRaster(info, outRgba, outW * 4).toComposeImageBitmap()
        }.getOrNull()

        private fun planeHasRows(
            plane: ByteBuffer,
            stride: Int,
            rows: Int,
            width: Int,
        ): Boolean {
            if (rows <= 0 || width <= 0 || stride < width) return false
            // The last row needs only `width` bytes, not a full stride. For example, stride 640,
            // 480 rows and width 640 need 640 * 479 + 640 = 307200 bytes. The Long arithmetic
            // keeps a large stride from overflowing Int.
            val need = stride.toLong() * (rows - 1) + width
            if (need <= 0 || need > Int.MAX_VALUE) return false
            return try {
                // ByteBuffer.get(index) is absolute, so every index the loop reads must be below
                // limit() regardless of position.
                need <= plane.limit().toLong()
            } catch (_: Throwable) {
                false
            }
        }

        private fun normalizeRotationDegrees(raw: Int): Int {
            // The double modulo maps negative input into 0..359, so -90 becomes 270. The value
            // then snaps to the nearest quarter turn: 100 gives 90 and 350 gives 0.
            val d = ((raw % 360) + 360) % 360
            return when {
                d in 45..134 -> 90
                d in 135..224 -> 180
                d in 225..314 -> 270
                else -> 0
            }
        }

        /** Rotate 90° CW. dest is (srcHeight x srcWidth). */
        private fun rotateRgba90Cw(src: ByteArray, w: Int, h: Int): ByteArray {
            val outW = h
            val outH = w
            val dest = ByteArray(outW * outH * 4)
            for (y in 0 until h) {
                for (x in 0 until w) {
                    val si = (y * w + x) * 4
                    // Source pixel (x, y) lands at (h - 1 - y, x). With w = 2 and h = 1, pixel (1,
                    // 0) moves to (0, 1) in a 1-wide, 2-tall output.
                    val dx = h - 1 - y
                    val dy = x
                    val di = (dy * outW + dx) * 4
                    dest[di] = src[si]
                    dest[di + 1] = src[si + 1]
                    dest[di + 2] = src[si + 2]
                    dest[di + 3] = src[si + 3]
                }
            }
            return dest
        }

        private fun rotateRgba180(src: ByteArray, w: Int, h: Int): ByteArray {
            val dest = ByteArray(src.size)
            for (i in 0 until (w * h)) {
                val si = i * 4
                // A half turn simply reverses pixel order: pixel i goes to w * h - 1 - i.
                val di = (w * h - 1 - i) * 4
                dest[di] = src[si]
                dest[di + 1] = src[si + 1]
                dest[di + 2] = src[si + 2]
                dest[di + 3] = src[si + 3]
            }
            return dest
        }

        /** Rotate 270° CW (= 90° CCW). */
        private fun rotateRgba270Cw(src: ByteArray, w: Int, h: Int): ByteArray {
            val outW = h
            val outH = w
            val dest = ByteArray(outW * outH * 4)
            for (y in 0 until h) {
                for (x in 0 until w) {
                    val si = (y * w + x) * 4
                    // Source pixel (x, y) lands at (y, w - 1 - x), the mirror of the 90° mapping.
                    val dx = y
                    val dy = w - 1 - x
                    val di = (dy * outW + dx) * 4
                    dest[di] = src[si]
                    dest[di + 1] = src[si + 1]
                    dest[di + 2] = src[si + 2]
                    dest[di + 3] = src[si + 3]
                }
            }
            return dest
        }
    }
}
