package com.vallaria.messenger.desktop

import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID
import java.util.prefs.Preferences
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class E2eeManager(private val api: ApiClient) {
    private val prefs = Preferences.userRoot().node("com/vallaria/messenger/desktop/e2ee")
    private val peerCache = LinkedHashMap<Int, CachedPeerKey>()
    private val roomKeyCache = LinkedHashMap<Int, ByteArray>()
    private val roomKeyVersion = LinkedHashMap<Int, Int>()
    private val roomPendingVersion = LinkedHashMap<Int, Int>()
    private val knownRoomIds = LinkedHashSet<Int>()
    private val lock = Any()

    @Volatile
    var myUserId: Int = 0
        private set

    @Volatile
    var myDeviceId: String = ""
        private set

    @Volatile
    private var remoteOutbound: Boolean = prefs.getBoolean(KEY_REMOTE_OUTBOUND, false)

    val enabled: Boolean get() = remoteOutbound

    fun applyFeatureFlags(flags: Map<String, Boolean>) {
        if (flags.containsKey("e2ee_outbound")) setRemoteOutbound(flags["e2ee_outbound"] == true)
    }

    fun applyFeatureFlagsJson(flags: JSONObject?) {
        if (flags == null || !flags.has("e2ee_outbound")) return
        setRemoteOutbound(flags.optBoolean("e2ee_outbound", false))
    }

    private fun setRemoteOutbound(on: Boolean) {
        if (remoteOutbound == on) return
        remoteOutbound = on
        prefs.putBoolean(KEY_REMOTE_OUTBOUND, on)
        synchronized(lock) { peerCache.clear() }
    }

    suspend fun refreshOutboundFlag() {
        try { applyFeatureFlags(api.fetchFeatureFlags()) } catch (_: Exception) {}
    }

    private fun loadOrCreateDeviceId(): String {
        val existing = prefs.get(KEY_DEVICE_ID, null)
        if (!existing.isNullOrBlank()) { myDeviceId = existing; return existing }
        val id = "desk-${UUID.randomUUID()}"
        prefs.put(KEY_DEVICE_ID, id)
        myDeviceId = id
        return id
    }

    suspend fun ensureReady(userId: Int) {
        if (myUserId > 0 && myUserId != userId) {
            synchronized(lock) {
                peerCache.clear()
                roomKeyCache.clear()
                roomKeyVersion.clear()
                roomPendingVersion.clear()
                knownRoomIds.clear()
            }
        }
        myUserId = userId
        if (userId <= 0) return
        refreshOutboundFlag()
        val deviceId = synchronized(lock) { loadOrCreateDeviceId() }
        val pub = synchronized(lock) { loadOrCreatePublicB64() } ?: return
        try {
            api.uploadE2eePublicKey(pub, deviceId)
        } catch (_: Exception) {}
    }

    fun isEnvelope(body: String?): Boolean = body?.startsWith(PREFIX) == true

    suspend fun encryptText(plaintext: String, peerUserId: Int): String {
        if (!enabled || myUserId <= 0 || peerUserId <= 0) return plaintext
        return try {
            val env = sealWithMsgKey(plaintext.toByteArray(Charsets.UTF_8), peerUserId)
                ?: return plaintext
            PREFIX + base64Url(env.toString().toByteArray(Charsets.UTF_8))
        } catch (_: Exception) {
            plaintext
        }
    }

    suspend fun decryptText(body: String, peerUserId: Int): String {
        if (!isEnvelope(body)) return body
        if (myUserId <= 0) return FAIL
        return try {
            val payload = JSONObject(String(base64UrlDecode(body.substring(PREFIX.length)), Charsets.UTF_8))
            if (payload.optString("t") == "r") return FAIL
            val v = payload.optInt("v", 1)
            if (v == 3 || payload.has("w")) return String(openV3(payload), Charsets.UTF_8)
            val peer = fetchPeer(peerUserId)
            val peerPub = peer.publicKeyB64
            if (peerPub.isNullOrBlank()) return FAIL
            val aes = deriveAesKey(peerPub, peerUserId)
            val iv = b64Decode(payload.getString("iv"))
            val ct = b64Decode(payload.getString("ct"))
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(aes, "AES"),
                GCMParameterSpec(128, iv)
            )
            String(c.doFinal(ct), Charsets.UTF_8)
        } catch (_: Exception) {
            FAIL
        }
    }

    suspend fun decryptMessage(msg: ChatMessage, myId: Int): ChatMessage {
        if (msg.type != "text" || !isEnvelope(msg.body)) return msg
        val peerId = if (msg.fromId == myId) msg.toId else msg.fromId
        return msg.copy(body = decryptText(msg.body, peerId))
    }

    companion object {
        private const val KEY_PUB = "pub_raw_b64"
        private const val KEY_PRIV = "priv_pkcs8_b64"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_REMOTE_OUTBOUND = "e2ee_remote_outbound"
        private const val NULL_PEER_TTL_MS = 15_000L
        private const val PEER_KEY_TTL_MS = 60_000L
        const val PREFIX = "YOYOE1:"
        const val INFO = "yoyo-e2ee-v1"
        const val DEVICE_WRAP_INFO = "yoyo-device-wrap-v1"
        const val ROOM_WRAP_INFO = "yoyo-room-wrap-v1"
        /** English first, then Arabic. */
        const val FAIL = "🔒 [encrypted — open on the device that sent it] / [مشفّرة — افتحها من الجهاز الذي أرسلها]"
        const val LOCKED = "🔒 Encrypted message / رسالة مشفرة"
    }
}
