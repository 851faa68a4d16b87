/*
 * Holds the desktop client's state and runs its work. One controller builds the API client,
 * socket, E2EE manager and WebRTC manager, and its init block routes every socket callback.
 * Callbacks run message decryption, call signalling, key changes, the local message store and
 * notifications. Screens read only the exposed StateFlows. Session work runs in a child scope that
 * signOut cancels as a whole. The expected order is linkDevice or a stored session, then start,
 * which connects the socket and fetches first data. User actions go through action, which runs
 * them in the background and reports failures in actionError.
 */
package com.vallaria.messenger.desktop

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.LineEvent
import javax.sound.sampled.TargetDataLine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * The program's one controller: creates the API, socket, E2EE and WebRTC parts, wires every socket
 * callback to them, and holds the state the screens show.
 */
class DesktopController {
    /**
     * A SupervisorJob keeps one failed coroutine from cancelling the others, and IO suits the
     * blocking network, file and audio calls used here.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The session scope replaces the job with sessionJob, so signOut can cancel all session work
     * with cancelChildren. sessionJob itself stays active for the next start, and coroutines
     * launched on scope are not touched.
     */
    private val sessionJob = SupervisorJob()
    private val session = CoroutineScope(scope.coroutineContext + sessionJob)

    val api = ApiClient()
    val socket = SocketService()
    val e2ee = E2eeManager(api)
    val webrtc = WebRtcCallManager(scope, socket)
    /**
     * Null until start and again after signOut, so every store?. call does nothing while no one is
     * signed in.
     */
    private var store: LocalMessageStore? = null
    /**
     * Optimistic messages get negated values from this counter: -1, -2, -3 and so on. A negative
     * id is what makes a bubble show "sending…".
     */
    private val optimisticIds = AtomicInteger(0)
    /**
     * Serialises flushPendingText, so two flushes started close together can't send the same
     * queued text twice.
     */
    private val flushLock = Mutex()

    internal val _user = MutableStateFlow(SessionStore.loadUser())
    val user = _user.asStateFlow()

    private val _selectedContact = MutableStateFlow<ContactBuddy?>(null)
    val selectedContact = _selectedContact.asStateFlow()

    internal val _selectedRoom = MutableStateFlow<RoomInfo?>(null)
    val selectedRoom = _selectedRoom.asStateFlow()

    internal val _actionError = MutableStateFlow<String?>(null)
    val actionError = _actionError.asStateFlow()

    private val _unread = MutableStateFlow<Map<Int, Int>>(emptyMap())
    val unread = _unread.asStateFlow()

    private val _linkSession = MutableStateFlow<LinkSession?>(null)
    val linkSession = _linkSession.asStateFlow()

    private val _searchResults = MutableStateFlow<List<YoyoUser>>(emptyList())
    val searchResults = _searchResults.asStateFlow()

    private val _stickers = MutableStateFlow<List<StickerPack>>(emptyList())
    val stickers = _stickers.asStateFlow()

    private val _stories = MutableStateFlow<List<StoryFeed>>(emptyList())
    val stories = _stories.asStateFlow()

    private val _devices = MutableStateFlow<List<LinkedDevice>>(emptyList())
    val devices = _devices.asStateFlow()

    private val _recording = MutableStateFlow(false)
    val recording = _recording.asStateFlow()
    private var voiceLine: TargetDataLine? = null

    /** Set by the screens: called after signOut so they return to Linking. */
    var onSignedOut: (() -> Unit)? = null

    init {
        // The socket passes received DM and room message lists through these mappers, so E2EE
        // decrypts them on arrival.
        socket.mapDmMessages = { e2ee.decryptMessages(it) }
        socket.mapRoomMessages = { e2ee.decryptRoomMessages(it) }
        socket.onFeatureFlags = { e2ee.applyFeatureFlagsJson(it) }
        socket.onAuthFailed = { session.launch { refreshSession() } }
        // Launched on scope rather than session, so this sign-out is not among the session jobs
        // that a sign-out cancels.
        socket.onDeviceRevoked = { scope.launch { signOutSuspend() } }
        // Call signalling runs in the session scope, so any of it still running is cancelled on
        // sign-out.
        socket.onCallAccepted = { call -> session.launch { startCallMedia(call) } }
        socket.onWebRtcOffer = { from, offer -> session.launch { processRemoteOffer(from, offer) } }
        socket.onWebRtcAnswer = { from, answer -> session.launch { processRemoteAnswer(from, answer) } }
        socket.onWebRtcIce = { from, ice -> session.launch { processRemoteIce(from, ice) } }
        socket.onCallEndedRemote = {
            CallRingtone.stop()
            webrtc.hangup()
        }
        socket.onIncomingCall = { call ->
            CallRingtone.start()
            DesktopNotifications.notifyIncomingCall(call.peerId, call.peerName, call.callType)
        }
        socket.onIncomingMessage = { msg ->
            val me = _user.value?.id ?: 0
            val peer = if (msg.fromId == me) msg.toId else msg.fromId
            store?.upsert(peer, listOf(msg))
            if (msg.fromId != me) {
                // Unread counts grow only for chats that are not open; a count of 2 becomes 3, and
                // a missing entry becomes 1.
                if (socket.activeContactId != peer) _unread.value += peer to ((_unread.value[peer] ?: 0) + 1)
                // Only a contact known to be muted is silenced. An unknown sender still gets a
                // notification under "User <id>".
                if (contact(peer)?.muted != true) DesktopNotifications.notifyDm(peer, msg.fromName ?: contactName(peer), MessageFormatting.previewFor(msg))
            }
        }
        socket.onIncomingRoomMessage = { roomId, msg ->
            if (msg.fromId != _user.value?.id) {
                // A room missing from the socket's room list is named just "Room" in the
                // notification.
                val room = socket.rooms.value.firstOrNull { it.id == roomId }?.name ?: "Room"
                DesktopNotifications.notifyRoom(roomId, room, "${msg.fromName ?: "Someone"}: ${MessageFormatting.previewFor(msg)}")
            }
        }
        // Cached keys for that user are dropped so the next encryption fetches them again.
        socket.onE2eeKeysUpdated = { userId ->
            e2ee.invalidatePeer(userId)
            // A new device of this user: share the history and room keys with it.
            if (userId == _user.value?.id) session.launch { shareHistoryRetries() }
        }
        socket.onRoomE2eeNeedsWraps = { roomId, userId -> session.launch { distributeRoomKey(roomId, userId) } }
        // Records the new key version, then fetches that key and refreshes the room in the
        // background.
        socket.onRoomE2eeRekey = { roomId, version ->
            e2ee.handleRoomRekey(roomId, version)
            session.launch { ensureRoomKeyAndRefresh(roomId, version) }
        }
        socket.onRoomE2eeWrapsUpdated = { roomId ->
            e2ee.invalidateRoom(roomId)
            session.launch { ensureRoomKeyDefaultAndRefresh(roomId) }
        }
        // Any contact added clears the search results, so a found user is not offered again.
        socket.onContactAdded = { _searchResults.value = emptyList() }
        socket.onMessageHistory = { peer, list -> store?.upsert(peer, list) }
        socket.onMessageSent = { msg -> store?.upsert(msg.toId, listOf(msg)) }
        socket.onMessageBodyUpdated = { msg ->
            store?.upsert(if (msg.fromId == _user.value?.id) msg.toId else msg.fromId, listOf(msg))
        }
        // A notification click opens the matching chat or room only if it is still in the socket's
        // lists; other actions are ignored.
        DesktopNotifications.setActionHandler { action ->
            when (action) {
                is DesktopNotifications.Action.OpenDm -> contact(action.peerId)?.let(::openChat)
                is DesktopNotifications.Action.OpenRoom ->
                    socket.rooms.value.firstOrNull { it.id == action.roomId }?.let(::openRoom)
                else -> Unit
            }
        }
    }

    // ── Session ──────────────────────────────────────────────────────────

    /** Creates a link session, polls it until the phone approves, then stores the session. */
    suspend fun linkDevice(pollMs: Long = 1_500): AuthSession {
        // Published at once, so LinkingScreen can draw the QR code while polling continues.
        val link = api.createLinkSession()
        _linkSession.value = link
        while (true) {
            // Waits before every poll, the first one included. With the default 1,500 ms, a code
            // approved at once is noticed after about 1.5 s. The delay also lets a cancelled
            // caller stop polling.
            delay(pollMs)
            // "pending" and "scanned" keep polling and "approved" finishes the link. Any other
            // status, such as an expired session, throws with that status in its message.
            when (val status = api.pollLinkStatus(link.sessionId, link.browserToken)) {
                "pending", "scanned" -> continue
                "approved" -> {
                    val auth = api.exchangeLinkSession(link.sessionId, link.browserToken)
                    // The session is saved before the user is published, so start, which reads
                    // SessionStore, finds it.
                    SessionStore.save(auth)
                    _user.value = auth.user
                    // Cleared so no stale QR code is shown on a later visit to the linking screen.
                    _linkSession.value = null
                    return auth
                }
                else -> throw ApiException("Link session $status")
            }
        }
    }

    /** Messenger start: socket with the stored token, E2EE keys, history sharing and first fetches. */
    fun start() {
        // Returns without doing anything if no user or token is stored.
        val me = SessionStore.loadUser() ?: return
        val token = SessionStore.accessToken() ?: return
        _user.value = me
        // The local store is per user id, so another account's history and pending texts are not
        // mixed in.
        store = LocalMessageStore(me.id)
        socket.connect(token)
        // Each change of the socket's authenticated state goes to AuthenticatedFlushCollector for
        // as long as the session lives.
        session.launch { socket.authenticated.collect(AuthenticatedFlushCollector(this@DesktopController)) }
        session.launch {
            // Keys must be ready before history can be shared with other devices, so these two run
            // in order in one coroutine.
            e2ee.ensureReady(me.id)
            shareHistoryRetries()
        }
        // Each fetch has its own runCatching, so one failure skips only that item, silently, and
        // the rest still load.
        session.launch {
            runCatching { socket.applyFeatureFlags(JSONObject(api.fetchFeatureFlags())) }
            runCatching { _user.value = api.fetchProfile().also(SessionStore::saveUser) }
            runCatching { socket.setContacts(api.fetchContacts()) }
            runCatching { socket.setRooms(api.fetchRooms()) }
            runCatching { _unread.value = api.fetchUnreadSummary() }
            runCatching { socket.setMailUnread(api.fetchMailUnread()) }
            runCatching { _stickers.value = api.fetchStickers() }
        }
    }

    fun signOut() {
        // Session coroutines are cancelled first, so none of them keeps working with a socket,
        // store or user that is being cleared.
        sessionJob.cancelChildren()
        // endCall stops the ringtone, tells the socket the call is over and hangs up WebRTC.
        endCall()
        socket.disconnect()
        SessionStore.clear()
        store = null
        _user.value = null
        _selectedContact.value = null
        _selectedRoom.value = null
        _unread.value = emptyMap()
        // The screens are told last, after all state is already cleared.
        onSignedOut?.invoke()
    }

    // ── Direct chats ─────────────────────────────────────────────────────

    private fun contact(id: Int): ContactBuddy? = socket.contacts.value.values.flatten().firstOrNull { it.id == id }

    private fun contactName(id: Int): String = contact(id)?.displayName ?: "User $id"

    fun openChat(contact: ContactBuddy) {
        // Only one of contact and room is selected at a time; ChatPanel relies on this.
        _selectedRoom.value = null
        _selectedContact.value = contact
        // Opening the chat removes its unread entry entirely, not just setting it to zero.
        _unread.value -= contact.id
        socket.openChat(contact.id)
        // Locally stored history for this peer is merged into the socket's messages, so it shows
        // before the server answers.
        store?.let { socket.mergeLocalMessages(it.messagesFor(contact.id)) }
    }

    /** Shows the text at once with a negative id; sends it now, or queues it until authenticated. */
    fun sendText(peerId: Int, text: String) {
        // Without a signed-in user nothing is shown or queued.
        val me = _user.value ?: return
        val clientMessageId = UUID.randomUUID().toString()
        socket.mergeLocalMessages(
            listOf(
                ChatMessage(
                    id = -optimisticIds.incrementAndGet(), fromId = me.id, toId = peerId, body = text,
                    fromName = me.displayName, createdAt = Instant.now().toString(), clientMessageId = clientMessageId,
                ),
            ),
        )
        // Without a store, before start or after signOut, the text is only shown locally and never
        // queued.
        store?.addPending(DesktopPendingMessage(clientMessageId, peerId, text))
        // While not authenticated the text waits in the store for a later flushPendingText.
        if (socket.authenticated.value) session.launch { flushPendingText() }
    }

    /** Sends every queued text (encrypted when E2EE is on) while the socket is authenticated. */
    suspend fun flushPendingText(): Unit = flushLock.withLock {
        // Without a store there is nothing to flush.
        val s = store ?: return
        for (p in s.pending()) {
            // If the socket drops partway through, the loop stops and the remaining texts stay
            // queued.
            if (!socket.authenticated.value) return
            // A text that cannot be encrypted stays queued, and the failure shows.
            val body = runCatching { e2ee.encryptText(p.body, p.peerId) }.getOrElse { _actionError.value = it.message; continue }
            socket.sendText(p.peerId, body, p.clientMessageId)
            // A text leaves the queue only after it has been handed to the socket.
            s.removePending(p.clientMessageId)
        }
    }

    fun clearChat(peerId: Int) = action {
        api.clearChatThread(peerId)
        // The local message list is cleared only after the server call succeeds; a failure leaves
        // both as they were.
        socket.clearMessagesLocal()
    }

    fun sendLocation(peerId: Int) = action {
        // A failure to find a location ends the action with its message in actionError.
        val loc = resolveLocation()
        socket.sendLocation(peerId, loc.lat, loc.lng, loc.label)
    }

    fun search(query: String) = action { _searchResults.value = api.searchUsers(query) }

    fun setContactPrefs(c: ContactBuddy, pinned: Boolean? = null, muted: Boolean? = null, archived: Boolean? = null) =
        action {
            api.updateContactPrefs(c.id, pinned = pinned, muted = muted, archived = archived)
            socket.requestContacts()
        }

    fun blockContact(c: ContactBuddy, block: Boolean) = action {
        if (block) api.blockContact(c.id) else api.unblockContact(c.id)
        socket.requestContacts()
    }

    fun removeContact(c: ContactBuddy) = action {
        api.removeContact(c.id)
        if (_selectedContact.value?.id == c.id) _selectedContact.value = null
        // Removes the contact from every group at once, before the server's fresh contact list
        // arrives.
        socket.setContacts(socket.contacts.value.mapValues { (_, list) -> list.filter { it.id != c.id } })
        socket.requestContacts()
    }

    fun setStatus(status: String, message: String) {
        socket.setStatus(status, message)
        // A blank status message is stored as null, and the updated user is saved so it persists.
        _user.value = _user.value?.copy(status = status, statusMessage = message.ifBlank { null })?.also(SessionStore::saveUser)
    }

    // ── Media ────────────────────────────────────────────────────────────

    private fun mediaBody(m: E2eeMediaMeta): String = JSONObject()
        .put("url", m.url).put("name", m.name).put("mime", m.mime).put("size", m.size)
        .put("durationMs", m.durationMs).put("voice", m.voice)
        .apply { if (m.enc) put("enc", true).put("iv", m.iv).put("v", m.v).put("w", JSONArray(m.wraps)) }
        .toString()

    /** Uploads the bytes, sealed for the peer's devices (DM) or with the room key when E2EE is on. */
    private suspend fun uploadMedia(bytes: ByteArray, base: E2eeMediaMeta, peerId: Int?, roomId: Int?): E2eeMediaMeta {
        // Without E2EE nothing is prepared. Rooms encrypt for the room's current member ids;
        // direct chats use the peer id, or 0 when none is given.
        val prepared = when {
            !e2ee.enabled -> null
            roomId != null -> e2ee.prepareRoomMediaUpload(bytes, roomId, socket.roomMemberIds(roomId), base)
            else -> e2ee.prepareDmMediaUpload(bytes, peerId ?: 0, base)
        }
        val upload = if (prepared != null) {
            // Encrypted bytes go up as a generic binary type; the real mime travels only in the
            // meta.
            api.uploadChatBytesBody(base.name ?: "file", prepared.cipherBytes, "application/octet-stream")
        } else {
            api.uploadChatBytesBody(base.name ?: "file", bytes, base.mime ?: "application/octet-stream")
        }
        // The meta from preparation, which carries the encryption fields, or the plain base,
        // always with the uploaded URL filled in.
        return (prepared?.meta ?: base).copy(url = upload.url)
    }

    /** Sends the draft's files to the open chat or room; several images in a room make one album. */
    fun sendMedia(draft: PendingMediaDraft) = action {
        // The open chat or room is read when the action runs, not when the draft was made.
        val room = _selectedRoom.value
        val peer = _selectedContact.value?.id
        val media = draft.files.mapNotNull { f ->
            val mime = api.guessMime(f.name)
            // Files whose mime starts with "image/" count as images; everything else is a file.
            val kind = if (mime.startsWith("image/")) "image" else "file"
            if (!e2ee.enabled) {
                val upload = api.uploadChatFile(mime, f)
                when {
                    // Without E2EE, DM media and room files are sent here as soon as each is
                    // uploaded and then leave the list. Only room images are kept to be sent
                    // below, each with JSON meta for an album.
                    room == null && peer != null -> if (kind == "image") socket.sendImage(peer, upload.url) else socket.sendFile(peer, upload)
                    room != null && kind == "file" -> socket.sendRoomFile(room.id, upload)
                    else -> return@mapNotNull RoomMedia(kind, upload.url, JSONObject().put("url", upload.url).put("name", f.name).put("mime", mime).put("size", upload.size))
                }
                return@mapNotNull null
            }
            // With E2EE the whole file is read into memory, uploaded, and carried as JSON meta, as
            // the body and as album meta.
            val bytes = f.readBytes()
            val meta = uploadMedia(bytes, E2eeMediaMeta(url = "", name = f.name, mime = mime, size = bytes.size.toLong()), peer, room?.id)
            RoomMedia(kind, mediaBody(meta), JSONObject(mediaBody(meta)))
        }
        if (room != null) {
            val images = media.filter { it.kind == "image" }
            // In a room, two or more images go as one album and a single image as a plain image
            // message. For example, three images and a PDF send one album and one file message.
            if (images.size > 1) socket.sendRoomAlbum(room.id, images.map { it.albumMeta })
            else images.forEach { socket.sendRoomImage(room.id, it.body) }
            media.filter { it.kind != "image" }.forEach { socket.sendRoomFileBody(room.id, it.body) }
            // The caption goes as a separate text after the media.
            if (draft.caption.isNotBlank()) sendRoomTextEncrypted(draft.caption, room.id)
        } else if (peer != null) {
            media.forEach { if (it.kind == "image") socket.sendImageBody(peer, it.body) else socket.sendFileBody(peer, it.body) }
            // A DM caption goes through sendText, so it is shown at once and queued like any typed
            // text.
            if (draft.caption.isNotBlank()) sendText(peer, draft.caption)
        }
    }

    fun sendRoomText(text: String) = action { _selectedRoom.value?.let { sendRoomTextEncrypted(text, it.id) } }

    fun sendStickerTo(url: String) = action {
        val room = _selectedRoom.value
        // Room stickers go through sendSticker, contact stickers straight to the socket. With
        // neither selected nothing is sent.
        if (room != null) sendSticker(url, room) else _selectedContact.value?.let { socket.sendSticker(it.id, url) }
    }

    /** A readable local or remote address for a message's media, decrypting it into the cache when sealed. */
    suspend fun resolveMedia(msg: ChatMessage): ResolvedMediaAccess? {
        // A body that doesn't parse as media meta gives null, and the caller shows no image.
        val meta = e2ee.parseMediaMeta(msg.body, msg.type) ?: return null
        val me = _user.value?.id ?: 0
        // Room messages try the room key first. Messages without a roomId, or whose room
        // resolution gives null, are resolved for the DM peer, chosen the same way as for incoming
        // messages.
        return msg.roomId?.let { e2ee.resolveRoomMedia(meta, it) }
            ?: e2ee.resolveDmMedia(meta, if (msg.fromId == me) msg.toId else msg.fromId)
    }

    /** Album items as gallery entries, each already resolved to a readable address. */
    suspend fun galleryFor(msg: ChatMessage): List<MediaGalleryItem> =
        MessageFormatting.parseAlbumItems(msg.body).map { item ->
            val meta = E2eeMediaMeta(url = item.url, name = item.name, mime = item.mime, size = item.size, enc = item.enc, iv = item.iv, v = item.v)
            // Only room albums are resolved; other items keep their original URL.
            val resolved = msg.roomId?.let { e2ee.resolveRoomMedia(meta, it) }
            MediaGalleryItem(
                url = resolved?.displayUrl ?: item.url, label = item.name, sourceBody = msg.body,
                roomId = msg.roomId, encrypted = item.enc,
            )
        }

    /** Saves a file or voice message into the media cache, then opens it (voice: plays it). */
    fun openMedia(msg: ChatMessage) = action {
        // Throwing here makes the action report the failure in actionError.
        val resolved = resolveMedia(msg) ?: throw ApiException("Could not open the media")
        // A file the resolver already has locally is used as is. Otherwise the bytes are
        // downloaded into the media cache under a bare file name. That name comes from the meta or
        // the URL, e.g. ".../a/clip.wav?x=1" gives "clip.wav".
        val file = resolved.localFile ?: run {
            val meta = e2ee.parseMediaMeta(msg.body, msg.type)
            val name = File(meta?.name ?: resolved.displayUrl.substringAfterLast('/').substringBefore('?')).name
            File(SessionStore.mediaCacheDir().toFile(), name).apply { writeBytes(api.fetchMediaBytes(meta?.url ?: resolved.displayUrl)) }
        }
        if (msg.isVoice) {
            // The clip closes itself when playback stops, which frees the audio line.
            AudioSystem.getClip().apply {
                addLineListener { if (it.type == LineEvent.Type.STOP) close() }
                open(AudioSystem.getAudioInputStream(file))
                start()
            }
        } else {
            socket.showToast("Saved to ${file.absolutePath}")
            // Any failure to open the file in a desktop app is ignored; the toast with the saved
            // path has already shown.
            runCatching { java.awt.Desktop.getDesktop().open(file) }
        }
    }

    fun startVoiceRecording() = action {
        // 16 kHz, 16-bit, mono, signed and little-endian PCM, so each frame is 2 bytes.
        val format = AudioFormat(16_000f, 16, 1, true, false)
        val line = AudioSystem.getTargetDataLine(format).apply { open(format); start() }
        voiceLine = line
        _recording.value = true
        val out = ByteArrayOutputStream()
        // 3,200 bytes is 1,600 frames, or 100 ms of audio at this format.
        val buf = ByteArray(3_200)
        val started = System.currentTimeMillis()
        // Keeps reading until voiceLine no longer refers to this line, which stopVoiceRecording
        // causes by clearing it. The action's coroutine is busy for the whole recording.
        while (voiceLine === line) {
            val n = line.read(buf, 0, buf.size)
            if (n > 0) out.write(buf, 0, n)
        }
        line.close()
        _recording.value = false
        val pcm = out.toByteArray()
        val wav = ByteArrayOutputStream().also {
            // Frame count is bytes divided by 2. For example, 64,000 bytes are 32,000 frames,
            // which is 2 s of audio.
            AudioSystem.write(AudioInputStream(ByteArrayInputStream(pcm), format, pcm.size / 2L), AudioFileFormat.Type.WAVE, it)
        }.toByteArray()
        // The contact is read after recording stops. If none is selected then, the recording is
        // dropped.
        val peer = _selectedContact.value?.id ?: return@action
        val base = E2eeMediaMeta(
            url = "", name = "voice-${System.currentTimeMillis()}.wav", mime = "audio/wav", size = wav.size.toLong(),
            durationMs = System.currentTimeMillis() - started, voice = true,
        )
        // The WAV is uploaded, sealed for the peer when E2EE is on, and sent as a voice message
        // body.
        socket.sendVoiceBody(peer, mediaBody(uploadMedia(wav, base, peer, null)))
    }

    fun stopVoiceRecording() {
        // Only clears the field; the recording loop notices within one buffer read and finishes
        // the send itself.
        voiceLine = null
    }

    // ── Rooms and calls ──────────────────────────────────────────────────

    fun openRoom(room: RoomInfo) {
        _selectedContact.value = null
        _selectedRoom.value = room
        socket.openRoom(room.id)
    }

    fun startCall(contact: ContactBuddy, video: Boolean) {
        // WebRTC is prepared for the outgoing call before the socket announces it to the peer.
        webrtc.beginOutgoingCall(contact.id)
        socket.startCall(contact.id, if (video) "video" else "audio", contact.displayName, contact.avatarUrl)
    }

    fun acceptCall() {
        CallRingtone.stop()
        socket.acceptCall()
    }

    fun declineCall() {
        CallRingtone.stop()
        socket.rejectCall()
    }

    fun endCall() {
        CallRingtone.stop()
        socket.endCall()
        webrtc.hangup()
    }

    // ── Stories and devices ──────────────────────────────────────────────

    fun loadStories() = action { _stories.value = api.fetchStories() }

    fun viewStory(story: StoryItem) = action {
        api.markStoryViewed(story.id)
        // The feed is fetched again so the story's viewed state comes from the server.
        _stories.value = api.fetchStories()
    }

    fun postTextStory(text: String, color: String) = action {
        api.createStoryText(text, color)
        _stories.value = api.fetchStories()
    }

    fun postMediaStory(file: File, caption: String) = action {
        val mime = api.guessMime(file.name)
        val upload = api.uploadChatFile(mime, file)
        // Mime types starting with "video/" make a video story; any other file is posted as an
        // image.
        api.createStoryMedia(if (mime.startsWith("video/")) "video" else "image", upload.url, mime, caption)
        _stories.value = api.fetchStories()
    }

    fun loadDevices() = action { _devices.value = api.fetchDevices() }

    /**
     * The server's response replaces the device list, so no separate fetch is needed.
     */
    fun revokeDevice(device: LinkedDevice) = action { _devices.value = api.revokeDevice(device.id) }

    /** The Mail count again, as mail may have been read on the Mail page. */
    fun refreshMailUnread() = action { socket.setMailUnread(api.fetchMailUnread()) }

    /** Runs a user action in the background; its failure shows as the action error. */
    private fun action(block: suspend () -> Unit): Job = session.launch {
        // Failures show as their message, or the exception text when there is none.
        runCatching { block() }.onFailure { _actionError.value = it.message ?: it.toString() }
    }

    fun clearActionError() {
        _actionError.value = null
    }
}
