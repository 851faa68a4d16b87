/*
 * Keeps one Socket.IO connection to Config.BASE_URL and mirrors the server's chat state into
 * StateFlows that UI code observes: connection and sign-in flags, contacts, DM and room messages,
 * rooms, calls, group-call invites, mail count and toasts. connect stores the token, tears down
 * any earlier socket, registers every listener in bind and only then connects. Each connect sends
 * authenticate, and the server's authenticated reply triggers requests for contacts, rooms,
 * presence and the history of the open chat or room. Outgoing actions are emits that do nothing
 * while no socket exists. Incoming events update the flows directly or go to the nullable on…
 * callbacks, and message payloads are handed to handlerScope; activeContactId and activeRoomId
 * decide which history replies are kept.
 */
package com.vallaria.messenger.desktop

import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** Real-time Socket.IO client; once `authenticated`, requests contacts and rooms. */
class SocketService {
    /**
     * Replaced on every connect and set to null by disconnectSocketOnly, so all emits use the
     * socket?. form and do nothing while it is null.
     */
    private var socket: Socket? = null
    /**
     * Kept after connect so that every later connect event, including reconnects, can
     * re-authenticate; cleared only by disconnect.
     */
    private var token: String? = null
    /**
     * SupervisorJob keeps a failing launched handler from cancelling the other handlers in this
     * scope. Dispatchers.IO runs message processing outside the socket listener callback.
     */
    private val handlerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    private val _authenticated = MutableStateFlow(false)
    val authenticated: StateFlow<Boolean> = _authenticated.asStateFlow()

    private val _contacts = MutableStateFlow<Map<String, List<ContactBuddy>>>(emptyMap())
    val contacts = _contacts.asStateFlow()

    /**
     * Internal rather than private, so code elsewhere in the module can write the DM list
     * directly.
     */
    internal val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages = _messages.asStateFlow()

    internal val _roomMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val roomMessages = _roomMessages.asStateFlow()

    private val _rooms = MutableStateFlow<List<RoomInfo>>(emptyList())
    val rooms = _rooms.asStateFlow()

    /**
     * Holds the user-facing phase text: "Connecting…", "Signing in…", "Disconnected", "Connection
     * error", "Unauthorized", or empty once authenticated or after disconnect.
     */
    private val _statusLabel = MutableStateFlow("")
    val statusLabel = _statusLabel.asStateFlow()

    private val _callSession = MutableStateFlow<CallSession?>(null)
    val callSession = _callSession.asStateFlow()

    private val _groupInvite = MutableStateFlow<GroupCallInvite?>(null)
    val groupInvite = _groupInvite.asStateFlow()
    private val _roomGroupCalls = MutableStateFlow<Map<Int, GroupCallInvite>>(emptyMap())
    val roomGroupCalls = _roomGroupCalls.asStateFlow()

    private val _mailUnread = MutableStateFlow(0)
    val mailUnread = _mailUnread.asStateFlow()

    private val _yoyoMailEnabled = MutableStateFlow(false)
    val yoyoMailEnabled = _yoyoMailEnabled.asStateFlow()

    private val _toast = MutableStateFlow<String?>(null)
    val toast = _toast.asStateFlow()

    fun clearToast() { _toast.value = null }
    fun showToast(message: String) { _toast.value = message }
    /**
     * Negative counts are clamped, so -3 is stored as 0.
     */
    fun setMailUnread(count: Int) { _mailUnread.value = count.coerceAtLeast(0) }

    fun applyFeatureFlags(flags: JSONObject) {
        // A missing or non-boolean "yoyo_mail" flag reads as false. The whole object is then
        // forwarded unchanged to onFeatureFlags.
        _yoyoMailEnabled.value = flags.optBoolean("yoyo_mail", false)
        onFeatureFlags?.invoke(flags)
    }

    var mapDmMessages: (suspend (List<ChatMessage>) -> List<ChatMessage>)? = null
    var mapRoomMessages: (suspend (List<ChatMessage>) -> List<ChatMessage>)? = null

    var onFeatureFlags: ((JSONObject) -> Unit)? = null

    var onMessageBodyUpdated: ((ChatMessage) -> Unit)? = null
    var onMessageHistory: ((Int, List<ChatMessage>) -> Unit)? = null
    var onMessageSent: ((ChatMessage) -> Unit)? = null

    var onIncomingMessage: ((ChatMessage) -> Unit)? = null
    var onAuthFailed: (() -> Unit)? = null
    var onDeviceRevoked: ((String) -> Unit)? = null
    var onContactAdded: (() -> Unit)? = null
    var onContactError: ((String) -> Unit)? = null
    var onCallAccepted: ((CallSession) -> Unit)? = null
    var onWebRtcOffer: ((Int, JSONObject) -> Unit)? = null
    var onWebRtcAnswer: ((Int, JSONObject) -> Unit)? = null
    var onWebRtcIce: ((Int, JSONObject) -> Unit)? = null
    var onCallEndedRemote: (() -> Unit)? = null
    var onIncomingRoomMessage: ((Int, ChatMessage) -> Unit)? = null
    var onIncomingCall: ((CallSession) -> Unit)? = null
    var onE2eeKeysUpdated: ((userId: Int) -> Unit)? = null
    var onRoomE2eeNeedsWraps: ((roomId: Int, joinerUserId: Int) -> Unit)? = null
    var onRoomE2eeRekey: ((roomId: Int, keyVersion: Int) -> Unit)? = null
    var onRoomE2eeWrapsUpdated: ((roomId: Int) -> Unit)? = null

    /**
     * openChat and openRoom each set one of these and null the other, so at most one is non-null
     * after either call. The history and room_joined handlers use them to drop replies for chats
     * that are no longer open.
     */
    var activeContactId: Int? = null
    var activeRoomId: Int? = null
    /**
     * Read and written only inside synchronized(roomMembers), because the room_members listener
     * writes it while other callers read it.
     */
    private val roomMembers: MutableMap<Int, List<Int>> = mutableMapOf()

    fun rawSocket(): Socket? = socket

    fun emitWebRtcOffer(toId: Int, offer: JSONObject) {
        socket?.emit("webrtc_offer", JSONObject().put("toId", toId).put("offer", offer))
    }

    fun emitWebRtcAnswer(toId: Int, answer: JSONObject) {
        socket?.emit("webrtc_answer", JSONObject().put("toId", toId).put("answer", answer))
    }

    fun emitWebRtcIce(toId: Int, candidate: JSONObject) {
        socket?.emit("webrtc_ice_candidate", JSONObject().put("toId", toId).put("candidate", candidate))
    }

    /**
     * No-op when no call session exists, so a transform can never create a session.
     */
    fun patchCallSession(transform: (CallSession) -> CallSession) {
        val cur = _callSession.value ?: return
        _callSession.value = transform(cur)
    }

    /**
     * Order matters here. The token is stored before the socket exists so the connect listener can
     * send it. The old socket is torn down before the new one is built, and bind runs before
     * s.connect() so no early event is missed.
     */
    fun connect(accessToken: String) {
        token = accessToken
        _connected.value = false
        _authenticated.value = false
        _statusLabel.value = "Connecting…"
        // Removes the old socket's listeners first, so its disconnect event cannot overwrite the
        // "Connecting…" label set just above.
        disconnectSocketOnly()
        val opts = IO.Options().apply {
            path = "/socket.io/"
            transports = arrayOf("websocket")
            // Reconnects without an attempt limit, with the delay growing from 1 s up to 8 s.
            // forceNew makes IO.socket build a fresh manager instead of reusing a cached one for
            // the same URL.
            reconnection = true
            reconnectionAttempts = Int.MAX_VALUE
            reconnectionDelay = 1_000
            reconnectionDelayMax = 8_000
            forceNew = true
        }
        val s = IO.socket(URI.create(Config.BASE_URL), opts)
        socket = s
        bind(s)
        s.connect()
    }

    /**
     * Unlike connect, this also forgets the token and resets every flow, the active chat and room,
     * and the cached room members, leaving the object as it was when created. feature flags, the
     * toast and the callbacks are left as they are.
     */
    fun disconnect() {
        disconnectSocketOnly()
        token = null
        _connected.value = false
        _authenticated.value = false
        _contacts.value = emptyMap()
        _messages.value = emptyList()
        _roomMessages.value = emptyList()
        _rooms.value = emptyList()
        _callSession.value = null
        _statusLabel.value = ""
        _groupInvite.value = null
        _roomGroupCalls.value = emptyMap()
        _mailUnread.value = 0
        activeContactId = null
        activeRoomId = null
        roomMembers.clear()
    }

    /**
     * Re-authenticates at once only when connected but not yet signed in. Otherwise the new token
     * is just stored for the next connect event.
     */
    fun updateToken(accessToken: String) {
        token = accessToken
        if (_connected.value && !_authenticated.value) emitAuthenticate()
    }

    /** Replaces the contact groups, dropping empty ones. */
    fun setContacts(groups: Map<String, List<ContactBuddy>>) {
        _contacts.value = groups.filterValues { it.isNotEmpty() }
    }

    /** Replaces the room list. */
    fun setRooms(list: List<RoomInfo>) {
        _rooms.value = list
    }

    /**
     * Clears the DM list before requesting history, so messages from the previous chat are not
     * shown while the reply is pending. Presence reports this contact as active with activeRoomId
     * null.
     */
    fun openChat(contactId: Int) {
        activeContactId = contactId
        activeRoomId = null
        _messages.value = emptyList()
        emitGetHistory(contactId)
        emitPresence(true, activeChatId = contactId)
    }

    /** Merges messages into the DM list, de-duplicated by clientMessageId (or id) and sorted. */
    fun mergeLocalMessages(messages: List<ChatMessage>) {
        // distinctBy keeps the first occurrence, so a message already in the list wins over an
        // incoming copy with the same key. A message without clientMessageId and with id 7 gets
        // the key "id:7". Messages whose createdAt is null sort first.
        _messages.value = (_messages.value + messages)
            .distinctBy { it.clientMessageId ?: "id:${it.id}" }
            .sortedBy { it.createdAt }
    }

    fun refreshActiveChatHistory() {
        activeContactId?.let { emitGetHistory(it) }
    }

    fun refreshActiveRoomHistory() {
        activeRoomId?.let { socket?.emit("get_room_history", JSONObject().put("roomId", it)) }
    }


    /**
     * Returns an empty list for rooms with no room_members reply yet.
     */
    fun roomMemberIds(roomId: Int): List<Int> = synchronized(roomMembers) { roomMembers[roomId].orEmpty() }

    /**
     * Copies each list under the lock, so the caller gets a snapshot that later room_members
     * events do not change.
     */
    fun roomMemberIdsByRoom(): Map<Int, List<Int>> = synchronized(roomMembers) {
        roomMembers.mapValues { it.value.toList() }
    }

    /**
     * Clears room messages, then asks to join and requests history and any active group call for
     * the room. The history reply is accepted only while this room stays active.
     */
    fun openRoom(roomId: Int) {
        activeRoomId = roomId
        activeContactId = null
        _roomMessages.value = emptyList()
        socket?.emit("join_room", JSONObject().put("roomId", roomId))
        socket?.emit("get_room_history", JSONObject().put("roomId", roomId))
        socket?.emit("get_room_group_call", JSONObject().put("roomId", roomId))
        emitPresence(true, activeRoomId = roomId)
    }

    fun requestRoomGroupCall(roomId: Int) {
        socket?.emit("get_room_group_call", JSONObject().put("roomId", roomId))
    }

    fun clearGroupInvite() {
        _groupInvite.value = null
    }

    fun clearRoomGroupCall(roomId: Int) {
        // Removing a room that has no entry leaves the map unchanged.
        _roomGroupCalls.value = _roomGroupCalls.value - roomId
    }

    fun requestRooms() {
        socket?.emit("get_rooms")
    }

    fun sendText(toId: Int, body: String, clientMessageId: String? = null) =
        emitDm(toId, body, "text", clientMessageId)

    /**
     * Unlike sendRoomSticker, the URL is wrapped as a JSON object {"url": …} before it is sent as
     * the body.
     */
    fun sendSticker(toId: Int, url: String) = emitDm(toId, JSONObject().put("url", url).toString(), "sticker")

    /**
     * Sends the URL string itself as the body, while sendImageBody sends a caller-built body with
     * the same type.
     */
    fun sendImage(toId: Int, url: String) = emitDm(toId, url, "image")

    fun sendImageBody(toId: Int, body: String) = emitDm(toId, body, "image")

    fun sendFile(toId: Int, upload: UploadResult) {
        // The name falls back from originalName to filename to "file", and a missing mime becomes
        // application/octet-stream. The object is sent as a JSON string in the body, not as a
        // nested object.
        val body =
            JSONObject().put("url", upload.url).put("name", upload.originalName ?: upload.filename ?: "file")
                .put("size", upload.size).put("mime", upload.mime ?: "application/octet-stream")
        emitDm(toId, body.toString(), "file")
    }

    fun sendFileBody(toId: Int, body: String) = emitDm(toId, body, "file")

    fun sendVoiceBody(toId: Int, body: String) = emitDm(toId, body, "voice")

    fun sendLocation(toId: Int, lat: Double, lng: Double, label: String? = null) {
        val payload = JSONObject().put("lat", lat).put("lng", lng)
        // A null or blank label is left out of the payload rather than sent empty.
        if (!label.isNullOrBlank()) payload.put("label", label)
        emitDm(toId, payload.toString(), "location")
    }

    fun sendRoomText(roomId: Int, body: String) {
        socket?.emit(
            "send_room_message",
            JSONObject().put("roomId", roomId).put("body", body).put("type", "text"),
        )
    }

    fun sendRoomSticker(roomId: Int, body: String) {
        socket?.emit(
            "send_room_message",
            JSONObject().put("roomId", roomId).put("body", body).put("type", "sticker"),
        )
    }

    fun sendRoomImage(roomId: Int, body: String) {
        socket?.emit(
            "send_room_message",
            JSONObject().put("roomId", roomId).put("body", body).put("type", "image"),
        )
    }

    fun sendRoomFile(roomId: Int, upload: UploadResult) {
        val body =
            JSONObject().put("url", upload.url).put("name", upload.originalName ?: upload.filename ?: "file")
                .put("size", upload.size).put("mime", upload.mime ?: "application/octet-stream")
        socket?.emit(
            "send_room_message",
            JSONObject().put("roomId", roomId).put("body", body.toString()).put("type", "file"),
        )
    }

    fun sendRoomFileBody(roomId: Int, body: String) {
        socket?.emit(
            "send_room_message",
            JSONObject().put("roomId", roomId).put("body", body).put("type", "file"),
        )
    }

    fun sendRoomAlbum(roomId: Int, items: List<JSONObject>) {
        // Each item object becomes an element of "items". The body is sent as a JSON string such
        // as {"items":[…]}.
        val body = JSONObject().put("items", JSONArray(items))
        socket?.emit(
            "send_room_message",
            JSONObject().put("roomId", roomId).put("body", body.toString()).put("type", "album"),
        )
    }

    /**
     * All three fields are trimmed. A group name that is blank after trimming becomes "Friends".
     */
    fun addContact(yahooId: String, nickname: String = "", groupName: String = "Friends") {
        socket?.emit(
            "add_contact",
            JSONObject().put("yahooId", yahooId.trim()).put("nickname", nickname.trim())
                .put("groupName", groupName.trim().ifBlank { "Friends" }),
        )
    }

    fun startCall(toId: Int, callType: String, peerName: String, peerAvatarUrl: String? = null) {
        // The session is set to ringing before the request is sent, so the UI shows the outgoing
        // call at once. call_rejected, call_busy, call_error and call_ended clear it later.
        _callSession.value = CallSession(
            peerId = toId,
            peerName = peerName,
            callType = callType,
            incoming = false,
            state = "ringing",
            peerAvatarUrl = peerAvatarUrl,
        )
        socket?.emit("call_request", JSONObject().put("toId", toId).put("callType", callType))
    }

    fun acceptCall() {
        val session = _callSession.value ?: return
        // For an incoming call the peer is the caller, hence the "fromId" key. endCall instead
        // addresses the peer as "toId".
        socket?.emit("call_accept", JSONObject().put("fromId", session.peerId))
        // Only the state moves to connecting here. The callee does not get onCallAccepted, because
        // the call_accepted listener invokes it only for outgoing calls.
        _callSession.value = session.copy(state = "connecting")
    }

    fun rejectCall() {
        val session = _callSession.value ?: return
        socket?.emit("call_reject", JSONObject().put("fromId", session.peerId))
        // Clears the local session right after emitting, without waiting for any reply.
        _callSession.value = null
    }

    fun endCall() {
        val session = _callSession.value ?: return
        socket?.emit("call_end", JSONObject().put("toId", session.peerId))
        _callSession.value = null
    }

    fun clearMessagesLocal() {
        _messages.value = emptyList()
    }

    fun requestContacts() {
        socket?.emit("get_contacts")
    }

    fun setStatus(status: String, statusMessage: String = "") {
        socket?.emit("set_status", JSONObject().put("status", status).put("statusMessage", statusMessage))
    }

    fun buzz(toId: Int) {
        socket?.emit("buzz", JSONObject().put("toId", toId))
    }

    private fun emitDm(
        toId: Int,
        body: String,
        type: String,
        clientMessageId: String? = null,
    ) {
        // isEmoticon is always false for messages sent through this helper.
        val payload =
            JSONObject().put("toId", toId).put("body", body).put("isEmoticon", false).put("type", type)
        // Only a non-blank id is sent, so the server sees no clientMessageId key rather than an
        // empty one.
        if (!clientMessageId.isNullOrBlank()) {
            payload.put("clientMessageId", clientMessageId)
        }
        socket?.emit("send_message", payload)
    }

    private fun emitGetHistory(contactId: Int) {
        socket?.emit("get_history", JSONObject().put("contactId", contactId))
    }

    private fun emitAuthenticate() {
        // Does nothing without a token, leaving the label at its previous value.
        val t = token ?: return
        _statusLabel.value = "Signing in…"
        socket?.emit(
            "authenticate",
            JSONObject()
                .put("token", t)
                .put("clientRole", "app")
                .put("clientType", "desktop"),
        )
    }

    private fun emitPresence(visible: Boolean, activeChatId: Int? = null, activeRoomId: Int? = null) {
        val payload = JSONObject().put("visible", visible)
        // JSONObject.NULL is put on purpose. org.json drops a key whose value is Kotlin null, and
        // this way the server always receives both keys, with an explicit null for the side that
        // is not open.
        if (activeChatId != null) payload.put("activeChatId", activeChatId) else payload.put("activeChatId", JSONObject.NULL)
        if (activeRoomId != null) payload.put("activeRoomId", activeRoomId) else payload.put("activeRoomId", JSONObject.NULL)
        socket?.emit("client_presence", payload)
    }

    private fun bind(s: Socket) {
        // Runs on the first connect and on every reconnect, so a dropped connection signs in again
        // with the stored token.
        s.on(Socket.EVENT_CONNECT) {
            _connected.value = true
            emitAuthenticate()
        }
        // A disconnect also clears the signed-in flag, so updateToken will re-authenticate at once
        // after the next connect.
        s.on(Socket.EVENT_DISCONNECT) {
            _connected.value = false
            _authenticated.value = false
            _statusLabel.value = "Disconnected"
        }
        s.on(Socket.EVENT_CONNECT_ERROR) {
            _statusLabel.value = "Connection error"
        }
        // Restores the session after each sign-in: contacts, rooms and presence are requested
        // again. An open chat reloads its history. An open room goes through openRoom, which
        // clears its messages, rejoins and sends presence a second time.
        s.on("authenticated") {
            _authenticated.value = true
            _statusLabel.value = ""
            requestContacts()
            requestRooms()
            emitPresence(true, activeChatId = activeContactId, activeRoomId = activeRoomId)
            activeContactId?.let { emitGetHistory(it) }
            activeRoomId?.let { openRoom(it) }
        }
        s.on("unauthorized") {
            _authenticated.value = false
            _statusLabel.value = "Unauthorized"
            onAuthFailed?.invoke()
        }
        s.on("auth_error") {
            _authenticated.value = false
            _statusLabel.value = "Unauthorized"
            onAuthFailed?.invoke()
        }
        s.on("device_revoked") { args ->
            val data = args.firstOrNull() as? JSONObject
            // An absent or blank reason falls back to the event name, so both events reach
            // onDeviceRevoked with a non-empty string.
            val reason = data?.optString("reason")?.takeIf { it.isNotBlank() } ?: "device_revoked"
            onDeviceRevoked?.invoke(reason)
        }
        s.on("force_logout") { args ->
            val data = args.firstOrNull() as? JSONObject
            val reason = data?.optString("reason")?.takeIf { it.isNotBlank() } ?: "force_logout"
            onDeviceRevoked?.invoke(reason)
        }
        s.on("contacts") { args ->
            val raw = args.firstOrNull() ?: return@on
            val groups =
                if (raw is JSONObject) {
                    // Accepts either {"contacts": {…groups…}} or the groups object itself. A reply
                    // that parses to no groups leaves the current contact list untouched.
                    val inner = raw.opt("contacts") ?: raw
                    parseGroups(inner)
                } else {
                    emptyMap()
                }
            if (groups.isNotEmpty()) _contacts.value = groups
        }
        s.on("message_history") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            // A missing contactId reads as -1. When a chat is open, replies for any other contact
            // are dropped, which discards late answers to an earlier openChat. With no chat open,
            // every reply is accepted.
            val contactId = data.optInt("contactId", -1)
            if (activeContactId != null && contactId != activeContactId) return@on
            val arr = data.optJSONArray("history") ?: return@on
            // Entries that are not objects, or that ApiClient.parseMessage turns into null, are
            // skipped. Parsing happens on the listener thread, and only loadMessageHistory runs in
            // handlerScope.
            val list = (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { ApiClient.parseMessage(it) }
            }
            handlerScope.launch { loadMessageHistory(list, contactId) }
        }
        s.on("message_received") { args ->
            val raw = (args.firstOrNull() as? JSONObject)?.let { ApiClient.parseMessage(it) } ?: return@on
            handlerScope.launch { handleIncomingMessage(raw) }
        }
        s.on("message_sent") { args ->
            val raw = (args.firstOrNull() as? JSONObject)?.let { ApiClient.parseMessage(it) } ?: return@on
            handlerScope.launch { handleSentMessage(raw) }
        }
        s.on("feature_flags_updated") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            // Accepts flags wrapped under "flags" or sent as the top-level object.
            val flags = data.optJSONObject("flags") ?: data
            applyFeatureFlags(flags)
        }
        s.on("e2ee_keys_updated") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            onE2eeKeysUpdated?.invoke(data.optInt("userId", 0))
        }
        s.on("room_e2ee_needs_wraps") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            val roomId = data.optInt("roomId", 0)
            // Events without a positive roomId are ignored. A missing userId is passed on as 0,
            // and a missing keyVersion below as 1.
            if (roomId > 0) onRoomE2eeNeedsWraps?.invoke(roomId, data.optInt("userId", 0))
        }
        s.on("room_e2ee_rekey") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            val roomId = data.optInt("roomId", 0)
            if (roomId > 0) onRoomE2eeRekey?.invoke(roomId, data.optInt("keyVersion", 1))
        }
        s.on("room_e2ee_wraps_updated") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            val roomId = data.optInt("roomId", 0)
            if (roomId > 0) onRoomE2eeWrapsUpdated?.invoke(roomId)
        }
        s.on("message_updated") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            // The message may arrive nested under "message" or as the payload itself.
            val msgJson = data.optJSONObject("message") ?: data
            val raw = ApiClient.parseMessage(msgJson) ?: return@on
            handlerScope.launch { handleMessageBodyUpdated(raw) }
        }
        s.on("presence_update") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            val uid = data.optInt("userId", -1)
            if (uid <= 0) return@on
            // A blank status keeps the contact's old status, but a blank statusMessage is stored
            // as null, so a presence update without a message clears the old one. Nothing happens
            // before contacts have loaded.
            val status = data.optString("status").takeIf { it.isNotBlank() }
            val msg = data.optString("statusMessage").takeIf { it.isNotBlank() }
            val current = _contacts.value
            if (current.isEmpty()) return@on
            _contacts.value = current.mapValues { (_, list) ->
                list.map { c ->
                    if (c.id == uid) c.copy(status = status ?: c.status, statusMessage = msg)
                    else c
                }
            }
        }
        s.on("rooms_list") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            val arr = data.optJSONArray("rooms") ?: return@on
            // Replaces the whole room list. Entries without a positive id are dropped, a blank
            // name becomes "Room" and a blank category "General". Blank optional strings become
            // null.
            _rooms.value = (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val id =
                    o.optInt("id", -1).takeIf { v -> v > 0 }
                        ?: return@mapNotNull null
                RoomInfo(
                    id = id,
                    name = o.optString("name").ifBlank { "Room" },
                    description = o.optString("description"),
                    category = o.optString("category").ifBlank { "General" },
                    memberCount = o.optInt("memberCount", 0),
                    isPrivate = o.optBoolean("isPrivate", false),
                    isMember = o.optBoolean("isMember", false),
                    isOwner = o.optBoolean("isOwner", false),
                    myRole = o.optString("myRole").takeIf { v -> v.isNotBlank() },
                    iconUrl = o.optString("iconUrl").takeIf { v -> v.isNotBlank() },
                    unreadCount = o.optInt("unreadCount", 0),
                    myJoinStatus = o.optString("myJoinStatus").takeIf { v -> v.isNotBlank() },
                )
            }
        }
        s.on("room_joined") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            val roomId = data.optInt("roomId", -1).takeIf { it > 0 } ?: return@on
            // Only the active room refetches history on join. Joins of other rooms are ignored.
            if (activeRoomId == roomId) {
                socket?.emit("get_room_history", JSONObject().put("roomId", roomId))
            }
        }
        s.on("room_members") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            // A reply without roomId is filed under the active room. If none is open, the default
            // 0 causes it to be dropped. Member objects without a positive id are skipped, and the
            // stored list replaces the previous one.
            val roomId = data.optInt("roomId", activeRoomId ?: 0)
            if (roomId <= 0) return@on
            val arr = data.optJSONArray("members") ?: return@on
            val ids = (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.optInt("id", 0)?.takeIf { id -> id > 0 }
            }
            synchronized(roomMembers) { roomMembers[roomId] = ids }
        }
        s.on("room_history") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            val roomId = data.optInt("roomId", -1)
            // Same staleness rule as message_history. The array may be named "history" or
            // "messages", and messages lacking roomId get the payload's roomId when it is
            // positive.
            if (activeRoomId != null && roomId != activeRoomId) return@on
            val arr = data.optJSONArray("history") ?: data.optJSONArray("messages") ?: return@on
            val list = (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { j ->
                    ApiClient.parseMessage(j)?.let { msg ->
                        if (msg.roomId == null && roomId > 0) msg.copy(roomId = roomId) else msg
                    }
                }
            }
            handlerScope.launch { decryptRoomMessages(list) }
        }
        s.on("room_message_received") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            val msg = ApiClient.parseMessage(data) ?: return@on
            // The message's own roomId takes priority. The payload roomId only fills it in when
            // the message has none and the payload value is positive. The raw payload is also
            // passed on.
            val roomId = msg.roomId ?: data.optInt("roomId", -1).takeIf { it > 0 }
            val resolved =
                if (msg.roomId == null && roomId != null) msg.copy(roomId = roomId) else msg
            handlerScope.launch {
                handleIncomingMessage(resolved, data)
            }
        }
        s.on("contact_added") {
            onContactAdded?.invoke()
            // Refetches contacts so the new entry appears, rather than inserting it locally.
            requestContacts()
            _toast.value = "Contact added"
        }
        s.on("contact_error") { args ->
            val data = args.firstOrNull() as? JSONObject
            val err = data?.optString("error")?.takeIf { it.isNotBlank() } ?: "Could not add contact"
            onContactError?.invoke(err)
            _toast.value = err
        }
        s.on("call_incoming") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            val fromId = data.optInt("fromId", -1).takeIf { it > 0 } ?: return@on
            // An incoming call is dropped while any session, incoming or outgoing, exists. No
            // reply is sent for it here.
            if (_callSession.value != null) return@on
            val callType = data.optString("callType").ifBlank { "audio" }
            // Name order: fromName, then the contact's displayName, then "User <id>", e.g. "User
            // 42". The avatar prefers the contact list over fromAvatar and then avatarUrl.
            val name = data.optString("fromName").ifBlank { findContactName(fromId) ?: "User $fromId" }
            val avatar =
                findContactAvatar(fromId)
                    ?: data.optString("fromAvatar").takeIf { it.isNotBlank() }
                    ?: data.optString("avatarUrl").takeIf { it.isNotBlank() }
            val session =
                CallSession(fromId, name, callType, incoming = true, state = "ringing", peerAvatarUrl = avatar)
            _callSession.value = session
            onIncomingCall?.invoke(session)
        }
        s.on("call_ringing") {
            val cur = _callSession.value ?: return@on
            // Only an outgoing session is updated; an incoming session ignores this event.
            if (!cur.incoming) _callSession.value = cur.copy(state = "ringing")
        }
        s.on("call_accepted") {
            val cur = _callSession.value ?: return@on
            val next = cur.copy(state = "connecting", statusLine = "Connecting media…")
            _callSession.value = next
            // Both sides move to connecting, but only the caller gets onCallAccepted, since the
            // callee already started media setup through acceptCall.
            if (!cur.incoming) onCallAccepted?.invoke(next)
        }
        s.on("call_rejected") {
            // These four events all clear the session and call onCallEndedRemote. They differ only
            // in the toast shown.
            _callSession.value = null
            onCallEndedRemote?.invoke()
            _toast.value = "Call declined"
        }
        s.on("call_ended") {
            _callSession.value = null
            onCallEndedRemote?.invoke()
        }
        s.on("call_busy") {
            _callSession.value = null
            onCallEndedRemote?.invoke()
            _toast.value = "User is busy"
        }
        s.on("call_error") { args ->
            val data = args.firstOrNull() as? JSONObject
            _callSession.value = null
            onCallEndedRemote?.invoke()
            _toast.value = data?.optString("error")?.takeIf { it.isNotBlank() } ?: "Call failed"
        }
        s.on("webrtc_offer") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            val fromId = data.optInt("fromId", -1).takeIf { it > 0 } ?: return@on
            val offer = data.optJSONObject("offer") ?: return@on
            onWebRtcOffer?.invoke(fromId, offer)
        }
        s.on("webrtc_answer") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            val fromId = data.optInt("fromId", -1).takeIf { it > 0 } ?: return@on
            val answer = data.optJSONObject("answer") ?: return@on
            onWebRtcAnswer?.invoke(fromId, answer)
        }
        s.on("webrtc_ice_candidate") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            val fromId = data.optInt("fromId", -1).takeIf { it > 0 } ?: return@on
            val rawCandidate = data.opt("candidate")
            // A candidate sent as a bare string is rebuilt into an object, with sdpMid from the
            // payload and sdpMLineIndex defaulting to 0. Any other type is ignored.
            val candidate = when (rawCandidate) {
                is JSONObject -> rawCandidate
                is String -> JSONObject()
                    .put("candidate", rawCandidate)
                    .put("sdpMid", data.optString("sdpMid"))
                    .put("sdpMLineIndex", data.optInt("sdpMLineIndex", 0))
                else -> return@on
            }
            onWebRtcIce?.invoke(fromId, candidate)
        }
        s.on("group_call_invite") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            val callId = data.optString("callId").takeIf { it.isNotBlank() } ?: return@on
            val roomId = data.optInt("roomId", -1).takeIf { it > 0 }
            val invite =
                GroupCallInvite(
                    callId = callId,
                    callType = data.optString("callType").ifBlank { "audio" },
                    hostName = data.optString("hostName").ifBlank { "Someone" },
                    roomId = roomId,
                    hostId = data.optInt("hostId", 0),
                )
            // Only invites tied to a positive roomId are recorded per room. Every invite still
            // replaces the single groupInvite and shows a toast.
            if (roomId != null) {
                _roomGroupCalls.value = _roomGroupCalls.value + (roomId to invite)
            }
            _groupInvite.value = invite
            _toast.value = "${invite.hostName} started a group ${invite.callType} call"
        }
        s.on("group_call_invite_direct") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            val callId = data.optString("callId").takeIf { it.isNotBlank() } ?: return@on
            val invite =
                GroupCallInvite(
                    callId = callId,
                    callType = data.optString("callType").ifBlank { "audio" },
                    hostName = data.optString("hostName").ifBlank { "Someone" },
                    hostId = data.optInt("hostId", 0),
                )
            _groupInvite.value = invite
            _toast.value = "${invite.hostName} invited you to a group call"
        }
        s.on("group_call_ended") {
            // Clears the global invite and every room's active-call entry, whatever call the event
            // refers to.
            _groupInvite.value = null
            _roomGroupCalls.value = emptyMap()
        }
        s.on("room_group_call") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            val roomId = data.optInt("roomId", -1).takeIf { it > 0 } ?: return@on
            // An active call without a callId leaves the map unchanged. An inactive report removes
            // the room's entry.
            if (data.optBoolean("active", false)) {
                val callId = data.optString("callId").takeIf { it.isNotBlank() } ?: return@on
                val invite =
                    GroupCallInvite(
                        callId = callId,
                        callType = data.optString("callType").ifBlank { "audio" },
                        hostName = "Active call",
                        roomId = roomId,
                    )
                _roomGroupCalls.value = _roomGroupCalls.value + (roomId to invite)
            } else {
                _roomGroupCalls.value = _roomGroupCalls.value - roomId
            }
        }
        s.on("group_call_error") { args ->
            val data = args.firstOrNull() as? JSONObject
            _toast.value = data?.optString("error")?.takeIf { it.isNotBlank() } ?: "Group call error"
        }
        s.on("yoyo_mail:new") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            // A count from the server is stored as given. Without one the local count is
            // incremented and capped, so 998 becomes 999 and 999 stays 999.
            val unread = data.optInt("unreadCount", -1)
            if (unread >= 0) _mailUnread.value = unread
            else _mailUnread.value = (_mailUnread.value + 1).coerceAtMost(999)
        }
    }

    private fun findContactName(id: Int): String? {
        // Searches all groups and returns the first match, so a contact listed in several groups
        // resolves to its first occurrence.
        return _contacts.value.values.flatten().firstOrNull { it.id == id }?.displayName
    }

    private fun findContactAvatar(id: Int): String? {
        return _contacts.value.values.flatten().firstOrNull { it.id == id }?.avatarUrl
    }

    /** Updates the peer's last-message time, preview, type and body in the contact list. */
    internal fun touchContactPreview(msg: ChatMessage) {
        // The peer is the other side of the message: toId when the signed-in user sent it,
        // otherwise fromId. Without a stored user, or before contacts load, nothing changes. A
        // message without createdAt keeps the old lastMessageAt.
        val me = SessionStore.loadUser()?.id ?: return
        val peerId = if (msg.fromId == me) msg.toId else msg.fromId
        if (peerId <= 0) return
        val preview = MessageFormatting.previewFor(msg)
        val at = msg.createdAt
        val cur = _contacts.value
        if (cur.isEmpty()) return
        _contacts.value = cur.mapValues { (_, list) ->
            list.map { c ->
                if (c.id != peerId) c
                else c.copy(
                    lastMessageAt = at ?: c.lastMessageAt,
                    lastMessagePreview = preview,
                    lastMessageType = msg.type,
                    lastMessageBody = msg.body,
                )
            }
        }
    }

    /**
     * Non-array group values and entries without a positive id are skipped, and groups left empty
     * are omitted. Groups keep the order in which keys() yields them.
     */
    private fun parseGroups(raw: Any?): Map<String, List<ContactBuddy>> {
        if (raw !is JSONObject) return emptyMap()
        val out = linkedMapOf<String, List<ContactBuddy>>()
        val keys = raw.keys()
        while (keys.hasNext()) {
            val g = keys.next()
            val arr = raw.optJSONArray(g) ?: continue
            val list = (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val id =
                    o.optInt("id", -1).takeIf { v -> v > 0 }
                        ?: return@mapNotNull null
                val lastMsg = o.optJSONObject("lastMessage")
                val lastType = lastMsg?.optString("type")?.takeIf { it.isNotBlank() }
                val lastBody = lastMsg?.optString("body")?.takeIf { it.isNotBlank() }
                val lastRawPreview = lastMsg?.optString("preview")?.takeIf { it.isNotBlank() }
                ContactBuddy(
                    id = id,
                    yahooId = o.optString("yahooId"),
                    displayName = o.optString("displayName").ifBlank { o.optString("yahooId") },
                    status = o.optString("status").takeIf { it.isNotBlank() },
                    statusMessage = o.optString("statusMessage").takeIf { it.isNotBlank() },
                    avatarUrl =
                        o.optString("avatarUrl").takeIf { it.isNotBlank() }
                            ?: o.optString("avatar").takeIf { it.isNotBlank() },
                    pinned = o.optBoolean("pinned", false),
                    muted = o.optBoolean("muted", false),
                    archived = o.optBoolean("archived", false),
                    lastMessageAt =
                        o.optString("lastMessageAt").takeIf { it.isNotBlank() }
                            ?: lastMsg?.optString("createdAt")?.takeIf { it.isNotBlank() },
                    lastMessagePreview = MessageFormatting.previewFor(lastType, lastBody, lastRawPreview).takeIf { it.isNotBlank() },
                    lastMessageType = lastType,
                    lastMessageBody = lastBody,
                )
            }
            if (list.isNotEmpty()) out[g] = list
        }
        return out
    }

    private fun disconnectSocketOnly() {
        // off() runs first so the old socket's listeners cannot fire during shutdown. Any
        // exception from the teardown is swallowed, and the field is nulled either way.
        try {
            socket?.off()
            socket?.disconnect()
            socket?.close()
        } catch (_: Exception) {
        }
        socket = null
    }
}
