/*
 * Encrypts and decrypts chat text and media end to end for the signed-in user of this desktop
 * client. An EC P-256 key pair and a device id are kept in user Preferences. ensureReady creates
 * them and uploads the public half, and it must run before any send or read, because every path
 * does nothing useful while myUserId is 0. Direct messages are sealed with a fresh AES-GCM message
 * key that is wrapped by ECDH for each recipient device. Rooms share one AES key per room, wrapped
 * for each member and read or published through ApiClient. Peer keys, room keys, key versions and
 * pending rekey versions are kept in in-memory maps, and room state changes happen under one lock.
 * Decrypt failures become the FAIL text, while encrypt failures throw.
 */
package com.vallaria.messenger.desktop

import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID
import java.util.prefs.Preferences
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Built around one ApiClient, which supplies feature flags, peer device keys, room key state and
 * media bytes. Every network call in this class goes through it.
 */
class E2eeManager(internal val api: ApiClient) {
    /**
     * The key pair, device id and outbound flag live under this node of the OS user's preferences,
     * so they survive restarts. ensureReady clears only the in-memory maps when the account
     * changes, not these stored values.
     */
    private val prefs = Preferences.userRoot().node("com/vallaria/messenger/desktop/e2ee")
    /**
     * Maps a peer id to its fetched key set plus the fetch time. peerCacheFresh decides, with a 15
     * s or 60 s TTL, whether an entry can be reused.
     */
    private val peerCache = LinkedHashMap<Int, CachedPeerKey>()
    /**
     * Maps a room id to its raw 32-byte AES room key. Only cacheRoomKey fills it, and
     * invalidateRoom removes from it.
     */
    private val roomKeyCache = LinkedHashMap<Int, ByteArray>()
    /**
     * Holds the version of each cached room key, always stored as at least 1. It is used when
     * wraps are published again for siblings or new members.
     */
    private val roomKeyVersion = LinkedHashMap<Int, Int>()
    /**
     * Set by handleRoomRekey and cleared whenever a key is cached. While an entry exists,
     * ensureRoomKey skips the cache and accepts only a server key at least this new.
     */
    private val roomPendingVersion = LinkedHashMap<Int, Int>()
    /**
     * Rooms that have had a key cached in this session. shareRoomKeysWithSiblingDevices uses them
     * as its default room list.
     */
    private val knownRoomIds = LinkedHashSet<Int>()
    /**
     * One monitor for the room maps and for key reads from preferences. Each hold is brief, and it
     * is never held across a suspend call, because Kotlin forbids suspension inside synchronized.
     */
    private val lock = Any()

    @Volatile
    var myUserId: Int = 0
        private set

    @Volatile
    var myDeviceId: String = ""
        private set

    @Volatile
    private var remoteOutbound: Boolean = prefs.getBoolean(KEY_REMOTE_OUTBOUND, false)

    /**
     * Controls only outbound encryption and the minting of new room keys. The decrypt paths never
     * check it.
     */
    val enabled: Boolean get() = remoteOutbound

    /**
     * Only an explicit e2ee_outbound entry changes the flag. A missing entry leaves it as it is,
     * and a present non-true value turns encryption off.
     */
    fun applyFeatureFlags(flags: Map<String, Boolean>) {
        if (flags.containsKey("e2ee_outbound")) setRemoteOutbound(flags["e2ee_outbound"] == true)
    }

    /**
     * Same rule as the map form. A null object, or one without the key, is ignored, and a
     * non-boolean value reads as false.
     */
    fun applyFeatureFlagsJson(flags: JSONObject?) {
        if (flags == null || !flags.has("e2ee_outbound")) return
        setRemoteOutbound(flags.optBoolean("e2ee_outbound", false))
    }

    /**
     * A real change is persisted and clears cached peer keys, so the next send fetches device
     * lists again. Setting the current value again does nothing.
     */
    private fun setRemoteOutbound(on: Boolean) {
        if (remoteOutbound == on) return
        remoteOutbound = on
        prefs.putBoolean(KEY_REMOTE_OUTBOUND, on)
        synchronized(lock) { peerCache.clear() }
    }

    /**
     * Network or parse errors are swallowed, which leaves the last persisted flag in force.
     */
    suspend fun refreshOutboundFlag() {
        try { applyFeatureFlags(api.fetchFeatureFlags()) } catch (_: Exception) {}
    }

    /**
     * Reuses the stored id when it is non-blank. Otherwise it creates "desk-" plus a random UUID
     * and stores it, so the id stays stable across restarts. In both cases myDeviceId is updated
     * as a side effect.
     */
    private fun loadOrCreateDeviceId(): String {
        val existing = prefs.get(KEY_DEVICE_ID, null)
        if (!existing.isNullOrBlank()) { myDeviceId = existing; return existing }
        val id = "desk-${UUID.randomUUID()}"
        prefs.put(KEY_DEVICE_ID, id)
        myDeviceId = id
        return id
    }

    /**
     * Call after login and before any crypto use. Moving from one positive user id to a different
     * one wipes every in-memory cache. A first call, or a repeat call with the same id, keeps
     * them.
     */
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
        // Assigned before the early return, so a non-positive id leaves the manager idle instead
        // of keeping the old user.
        myUserId = userId
        if (userId <= 0) return
        // The flag is refreshed first, so enabled is current before the first send.
        refreshOutboundFlag()
        // Device id and key pair are created in separate locked steps. The device id is stored
        // even when key generation later fails.
        val deviceId = synchronized(lock) { loadOrCreateDeviceId() }
        // A failure to generate the key pair yields null and skips the upload entirely.
        val pub = synchronized(lock) { loadOrCreatePublicB64() } ?: return
        try {
            // Upload errors are ignored. The server then lacks this device's key until the next
            // ensureReady succeeds.
            api.uploadE2eePublicKey(pub, deviceId)
        } catch (_: Exception) {}
    }

    /**
     * Envelopes are recognised only by PREFIX, and a null body is never one.
     */
    fun isEnvelope(body: String?): Boolean = body?.startsWith(PREFIX) == true

    /** What a send shows when its message or file cannot be encrypted; nothing goes out unencrypted. */
    private fun notSent(what: String, e: Exception) =
        ApiException("Not sent: the $what could not be encrypted (${e.message ?: e})")

    /**
     * Returns the plaintext unchanged when outbound is off, the user is not ready or the peer id
     * is not positive. It also does so when sealing finds no device to wrap for. Otherwise the v3
     * JSON is base64url-encoded after PREFIX, and any exception is turned into notSent.
     */
    suspend fun encryptText(plaintext: String, peerUserId: Int): String {
        if (!enabled || myUserId <= 0 || peerUserId <= 0) return plaintext
        return try {
            val env = sealWithMsgKey(plaintext.toByteArray(Charsets.UTF_8), peerUserId)
                ?: return plaintext
            PREFIX + base64Url(env.toString().toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            throw notSent("message", e)
        }
    }

    /**
     * Bodies that are not envelopes pass through. Room envelopes (t = r) are refused here. A v3
     * payload, or any payload with w, goes to openV3. Older payloads use the pairwise key from
     * deriveAesKey. Any error gives FAIL instead of throwing.
     */
    suspend fun decryptText(body: String, peerUserId: Int): String {
        if (!isEnvelope(body)) return body
        if (myUserId <= 0) return FAIL
        return try {
            val payload = JSONObject(String(base64UrlDecode(body.substring(PREFIX.length)), Charsets.UTF_8))
            // Room bundles need the room key, which this path cannot reach.
            if (payload.optString("t") == "r") return FAIL
            // A missing v counts as 1, the pairwise format.
            val v = payload.optInt("v", 1)
            if (v == 3 || payload.has("w")) return String(openV3(payload), Charsets.UTF_8)
            val peer = fetchPeer(peerUserId)
            val peerPub = peer.publicKeyB64
            if (peerPub.isNullOrBlank()) return FAIL
            // The pairwise key depends on both user ids, so peerUserId must be the other party,
            // which decryptMessage works out.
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
        // Only text messages are touched, and every other type comes back as it is.
        if (msg.type != "text" || !isEnvelope(msg.body)) return msg
        // For a message this user sent, the peer is the recipient; otherwise it is the sender. For
        // example, fromId 5, toId 9 and myId 5 give peer 9.
        val peerId = if (msg.fromId == myId) msg.toId else msg.fromId
        return msg.copy(body = decryptText(msg.body, peerId))
    }

    /**
     * Decrypts one message after another, each in its own suspend call, and keeps the list order.
     */
    suspend fun decryptMessages(list: List<ChatMessage>, myId: Int = myUserId): List<ChatMessage> =
        list.map { decryptMessage(it, myId) }

    fun parseMediaMeta(body: String?, type: String): E2eeMediaMeta? {
        // A null or blank body has no metadata.
        if (body.isNullOrBlank()) return null
        val trimmed = body.trim()
        // A bare image path or http(s) URL becomes minimal metadata with image/jpeg and no
        // encryption fields.
        if (type.equals("image", ignoreCase = true) && (trimmed.startsWith("/uploads/") || trimmed.startsWith("http://") || trimmed.startsWith("https://"))) {
            return E2eeMediaMeta(url = trimmed, mime = "image/jpeg")
        }
        // Any other body must be a JSON object with a non-blank url. Malformed JSON gives null.
        return try {
            val obj = JSONObject(trimmed)
            val url = obj.optString("url")
            if (url.isBlank()) return null
            val wraps = mutableListOf<JSONObject>()
            val warr = obj.optJSONArray("w")
            // Entries in w that are not objects are skipped.
            if (warr != null) for (i in 0 until warr.length()) { warr.optJSONObject(i)?.let { wraps.add(it) } }
            E2eeMediaMeta(
                url = url,
                name = obj.optString("name").ifBlank { null },
                mime = obj.optString("mime").ifBlank {
                    // A missing mime falls back by message type: image/jpeg for images, a generic
                    // binary type for everything else.
                    if (type.equals("image", ignoreCase = true)) "image/jpeg" else "application/octet-stream"
                },
                size = obj.optLong("size", 0L),
                durationMs = obj.optLong("durationMs").takeIf { it > 0L } ?: obj.optLong("duration").takeIf { it > 0L },
                voice = obj.optBoolean("voice", false),
                enc = obj.optBoolean("enc", false),
                iv = obj.optString("iv").ifBlank { null },
                v = obj.optInt("v", 0).takeIf { it > 0 },
                wraps = wraps,
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns null when outbound is off or the peer has no device to wrap for. Otherwise the
     * metadata is marked v 3 with the ciphertext IV and the per-device wraps, which resolveDmMedia
     * later opens.
     */
    suspend fun prepareDmMediaUpload(
        plainBytes: ByteArray,
        peerUserId: Int,
        baseMeta: E2eeMediaMeta,
    ): PreparedDmMediaUpload? {
        val encrypted = encryptDmMediaBytes(plainBytes, peerUserId) ?: return null
        return PreparedDmMediaUpload(
            encrypted.cipherBytes,
            baseMeta.copy(
                enc = true,
                iv = encrypted.ivB64,
                v = 3,
                wraps = encrypted.wraps,
            ),
        )
    }

    /**
     * Skips encryption in the same cases as DM text. With a room key it produces a v2 bundle
     * marked t = r. A missing key throws, and the throw becomes notSent.
     */
    suspend fun encryptRoomText(plaintext: String, roomId: Int, memberIds: List<Int> = emptyList()): String {
        if (!enabled || myUserId <= 0 || roomId <= 0) return plaintext
        return try {
            // Member ids only matter when ensureRoomKey has to mint a key and wrap it for them.
            val key = ensureRoomKey(roomId, memberIds) ?: throw ApiException("no room key")
            // A fresh 12-byte nonce is drawn for every message, because GCM must never reuse a
            // nonce under the same shared room key.
            val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            // t = r marks a room bundle, which decryptText refuses and decryptRoomText expects.
            val bundle = JSONObject().put("v", 2).put("t", "r").put("iv", b64Encode(iv))
            bundle.put("ct", b64Encode(cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))))
            PREFIX + base64Url(bundle.toString().toByteArray(Charsets.UTF_8))
        } catch (e: Exception) { throw notSent("message", e) }
    }

    /**
     * Decrypts with the cached room key, or with one that ensureRoomKey fetches or creates. Any
     * failure in parsing, key lookup or the GCM tag returns FAIL.
     */
    suspend fun decryptRoomText(body: String, roomId: Int): String {
        if (!isEnvelope(body)) return body
        if (myUserId <= 0 || roomId <= 0) return FAIL
        return try {
            val bundle = JSONObject(String(base64UrlDecode(body.substring(PREFIX.length)), Charsets.UTF_8))
            // A bundle is rejected only when it has neither t = r nor v = 2; either marker is
            // enough to proceed.
            if (bundle.optString("t") != "r" && bundle.optInt("v", 0) != 2) {
                return FAIL
            }
            // Called without member ids. If outbound is on and the room has no key at all, this
            // can mint and publish a new one.
            val key = ensureRoomKey(roomId) ?: return FAIL
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, b64Decode(bundle.getString("iv"))))
            String(cipher.doFinal(b64Decode(bundle.getString("ct"))), Charsets.UTF_8)
        } catch (_: Exception) { FAIL }
    }

    suspend fun decryptRoomMessage(msg: ChatMessage): ChatMessage {
        // Text and sticker bodies are decrypted, and other types are returned untouched.
        if (msg.type.lowercase() !in setOf("text", "sticker")) return msg
        if (!isEnvelope(msg.body)) return msg
        // A message without a roomId cannot be matched to a key and is returned as it is.
        val rid = msg.roomId ?: return msg
        return msg.copy(body = decryptRoomText(msg.body, rid))
    }

    /**
     * Decrypts in order, one message at a time.
     */
    suspend fun decryptRoomMessages(list: List<ChatMessage>): List<ChatMessage> =
        list.map { decryptRoomMessage(it) }

    suspend fun prepareRoomMediaUpload(
        plainBytes: ByteArray,
        roomId: Int,
        memberIds: List<Int> = emptyList(),
        baseMeta: E2eeMediaMeta
    ): PreparedDmMediaUpload? {
        // These cases return null, not an exception. Past this point every failure, including a
        // missing room key, throws notSent.
        if (!enabled || myUserId <= 0 || roomId <= 0) return null
        try {
            val key = ensureRoomKey(roomId, memberIds) ?: throw ApiException("no room key")
            // 96-bit GCM nonce
            val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, nonce)
            )
            // Output is the ciphertext with the 16-byte GCM tag appended.
            val combined = cipher.doFinal(plainBytes)
            // Media uses the shared room key, so no per-file key wraps.
            return PreparedDmMediaUpload(
                combined,
                baseMeta.copy(
                    enc = true,
                    iv = b64Encode(nonce),
                    v = 2,
                    wraps = emptyList()
                )
            )
        } catch (e: Exception) {
            throw notSent("file", e)
        }
    }

    /**
     * Resolves a room key in this order: the cache, then our wrap on the server, then minting a
     * new key. Returns null on any exception. Example: pending version 3 and a server key at
     * version 2 fail the check, so when enabled a new key is minted at version 3 and published.
     */
    suspend fun ensureRoomKey(
        roomId: Int,
        memberIds: List<Int> = emptyList(),
        forceRefresh: Boolean = false,
        keyVersion: Int? = null
    ): ByteArray? {
        // An unready user or a non-positive room id gives null before any network call.
        if (myUserId <= 0 || roomId <= 0) return null
        return try {
            // A pending version recorded for the room overrides the caller's keyVersion, and any
            // expected version skips the cache so the server copy is checked.
            val expectedVersion = synchronized(lock) { roomPendingVersion[roomId] } ?: keyVersion
            if (!forceRefresh && expectedVersion == null) {
                synchronized(lock) { roomKeyCache[roomId] }
                    ?.let { return it }
            }
            // The server's view of the room: our wrapped key if any, its version, the members
            // without wraps, and whether any key exists.
            val state = api.fetchRoomE2ee(roomId)
            if (!state.wrappedKey.isNullOrBlank()) {
                // If our wrap cannot be opened, the exception ends the call with null, and no new
                // key is minted.
                val raw = unwrapRoomKey(state.wrappedKey)
                // An older server key than expected is rejected; control then falls through to
                // generating a new key.
                val acceptable = expectedVersion == null || state.keyVersion >= expectedVersion
                if (acceptable) {
                    cacheRoomKey(roomId, raw, state.keyVersion)
                    if (enabled && state.missingMemberIds.isNotEmpty()) {
                        // Wrap failures for missing members are ignored; the key is still
                        // returned.
                        runCatching {
                            publishRoomWraps(roomId, raw, state.missingMemberIds, state.keyVersion)
                        }
                    }
                    return raw
                }
            }
            // Minting a new key requires outbound to be enabled.
            if (!enabled) return null
            // The room already has a key, just none wrapped for us. Creating one here would
            // replace it, so we give up instead.
            if (state.hasAnyKey && expectedVersion == null) return null
            val newKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
            // Never below 1: with no expected version and server keyVersion 0, the new key is
            // version 1.
            val version = maxOf(1, expectedVersion ?: state.keyVersion)
            // Includes ourselves so we can unwrap it later; drops non-positive and duplicate ids.
            val ids = (listOf(myUserId) + memberIds + state.missingMemberIds)
                .filter { it > 0 }
                .distinct()
            // A member whose wrap fails does not fail the call. Only an error string from the
            // server, or the "no wraps" result, leaves the new key unused.
            val put = publishRoomWraps(roomId, newKey, ids, version)
            // Cache only after a successful publish, so members never lack a key we use.
            if (put.error.isNullOrBlank()) {
                cacheRoomKey(roomId, newKey, version)
                newKey
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Shares the cached key with the given members, or with the server's list of members lacking
     * wraps. With no cached key, it forces ensureRoomKey, which may adopt the server key or mint a
     * new one.
     */
    suspend fun distributeRoomKeyToMembers(roomId: Int, memberIds: List<Int> = emptyList()) {
        if (!enabled || roomId <= 0) return
        val cached = synchronized(lock) {
            // Copy under the lock so wraps are published from a snapshot outside it. A missing
            // version counts as 1.
            roomKeyCache[roomId]?.copyOf() to (roomKeyVersion[roomId] ?: 1)
        }
        val raw = cached.first
        if (raw != null) {
            // Non-positive and duplicate ids are dropped before the choice between the given list
            // and the server's list.
            val members = memberIds.filter { it > 0 }.distinct()
            if (members.isNotEmpty()) {
                // A publish failure is thrown to the caller. The cached key stays as it was.
                publishRoomWraps(roomId, raw, members, cached.second)
            } else {
                run {
                    // With no members given, the server's list of members lacking a wrap and its
                    // key version are used instead of the cached version.
                    val state = api.fetchRoomE2ee(roomId)
                    if (state.missingMemberIds.isNotEmpty()) {
                        publishRoomWraps(roomId, raw, state.missingMemberIds, state.keyVersion)
                    }
                }
            }
            return
        }
        // No cached key, so a new one is forced for these members.
        ensureRoomKey(roomId, memberIds, forceRefresh = true)
    }

    /** Drops the cached key for the room and records the pending key version. */
    fun handleRoomRekey(roomId: Int, keyVersion: Int) {
        // Non-positive room ids are ignored. The next ensureRoomKey then bypasses the cache and
        // insists on at least the recorded version.
        if (roomId <= 0) return
        invalidateRoom(roomId)
        synchronized(lock) {
            // Versions of 0 or below are stored as 1.
            roomPendingVersion[roomId] = max(1, keyVersion)
        }
    }

    /** Push cached/generated room keys to other devices of the current user. */
    suspend fun shareRoomKeysWithSiblingDevices(
        roomIds: List<Int> = emptyList(),
        memberIdsByRoom: Map<Int, List<Int>> = emptyMap(),
    ): Int {
        // Returns how many wraps the server reports as saved, summed across rooms. It is 0 when
        // disabled or unready.
        if (!enabled || myUserId <= 0) return 0
        // An empty or all-invalid list falls back to every room cached so far.
        val ids = roomIds.filter { it > 0 }.distinct().ifEmpty {
            synchronized(lock) { knownRoomIds.toList() }
        }
        var shared = 0
        for (roomId in ids) {
            try {
                // A room with no cached key goes through a forced ensureRoomKey. A room still
                // without a key is skipped.
                val raw = synchronized(lock) { roomKeyCache[roomId]?.copyOf() }
                    ?: ensureRoomKey(roomId, memberIdsByRoom[roomId].orEmpty(), forceRefresh = true)
                    ?: continue
                // The version is read after ensureRoomKey, which may just have cached a new key
                // and version.
                val ver = synchronized(lock) { roomKeyVersion[roomId] ?: 1 }
                // Own id goes first so sibling devices receive a wrap. Duplicates are dropped.
                val members = (listOf(myUserId) + (memberIdsByRoom[roomId] ?: emptyList())).distinct()
                // Errors from one room, including server failures, land in the empty catch, so the
                // remaining rooms are still processed.
                val put = publishRoomWraps(roomId, raw, members, ver)
                shared += put.saved
            } catch (_: Exception) {
            }
        }
        return shared
    }

    /**
     * Forgets the key and its version but keeps any pending version, so the next lookup goes to
     * the server.
     */
    fun invalidateRoom(roomId: Int) {
        synchronized(lock) {
            roomKeyCache.remove(roomId)
            // knownRoomIds keeps the room, so sibling sharing still visits it.
            roomKeyVersion.remove(roomId)
        }
    }

    /**
     * Stores the array as given, without copying. The distribute and share paths copy it before
     * publishing outside the lock.
     */
    private fun cacheRoomKey(roomId: Int, raw: ByteArray, version: Int) {
        synchronized(lock) {
            roomKeyCache[roomId] = raw
            roomKeyVersion[roomId] = max(1, version)
            // A cached key settles any pending rekey version.
            roomPendingVersion.remove(roomId)
            knownRoomIds.add(roomId)
        }
    }

    /**
     * Builds one wrappedKey per member from all of that member's devices, adds a self wrap if the
     * loop produced none, and posts everything under keyVersion. A member whose devices all fail
     * is simply left out of the request.
     */
    private suspend fun publishRoomWraps(
        roomId: Int,
        roomKeyRaw: ByteArray,
        memberIds: List<Int>,
        keyVersion: Int,
    ): ApiClient.RoomE2eePutResult {
        val wraps = JSONArray()
        val wrappedUsers = LinkedHashSet<Int>()
        // Duplicate ids are removed here as well, so callers may pass unfiltered lists.
        for (memberId in memberIds.distinct()) {
            if (memberId <= 0) continue
            // Any failure for one member, whether fetching the peer or building JSON, drops only
            // that member.
            try {
                // The refresh is forced so that newly registered devices get a wrap.
                val peer = fetchPeer(memberId, forceRefresh = true)
                // Peers without registered devices fall back to their legacy single public key.
                val devices: List<DevicePub> = if (peer.devices.isEmpty()) {
                    val pk = peer.publicKeyB64
                    if (pk != null) listOf(DevicePub("legacy", pk)) else emptyList()
                } else {
                    peer.devices
                }
                val deviceWraps = JSONArray()
                for (device in devices) {
                    // A device whose key cannot be wrapped is skipped without affecting the
                    // member's other devices.
                    runCatching {
                        val wrap = wrapKeyWithInfo(roomKeyRaw, device.publicKeyB64, ROOM_WRAP_INFO)
                        deviceWraps.put(
                            JSONObject()
                                .put("d", device.deviceId)
                                .put("eph", wrap.getString("eph"))
                                .put("iv", wrap.getString("iv"))
                                .put("ct", wrap.getString("ct")),
                        )
                    }
                }
                // A member with no usable wrap is left out rather than sent an empty array.
                if (deviceWraps.length() == 0) continue
                // A single device gets a flat wrap object; several devices get an array of per-device wraps.
                val wrappedKey = if (deviceWraps.length() == 1) {
                    // The flat form carries v 1 and drops d. unwrapRoomKey recognises it by its
                    // eph field.
                    val only = deviceWraps.getJSONObject(0)
                    JSONObject()
                        .put("v", 1)
                        .put("eph", only.getString("eph"))
                        .put("iv", only.getString("iv"))
                        .put("ct", only.getString("ct"))
                        .toString()
                } else {
                    // The array form keeps d, so each device can find its own entry first.
                    deviceWraps.toString()
                }
                wraps.put(
                    JSONObject()
                        .put("userId", memberId)
                        .put("wrappedKey", wrappedKey),
                )
                wrappedUsers.add(memberId)
            } catch (_: Exception) {
            }
        }
        // When the member loop left no wrap for the current user, one is built from the locally
        // stored public key so the publisher can still open the room key; a failure here is
        // ignored.
        if (myUserId > 0 && !wrappedUsers.contains(myUserId)) {
            // Read under the lock like every other key access to preferences.
            val selfPublic = synchronized(lock) { prefs.get(KEY_PUB, null) }
            if (!selfPublic.isNullOrBlank()) {
                runCatching {
                    wraps.put(
                        JSONObject()
                            .put("userId", myUserId)
                            .put(
                                "wrappedKey",
                                wrapKeyWithInfo(roomKeyRaw, selfPublic, ROOM_WRAP_INFO)
                                    .put("v", 1)
                                    .toString(),
                            ),
                    )
                }
            }
        }
        // With nothing to publish, a local result is returned and the server is not called.
        if (wraps.length() == 0) {
            // The error string is non-blank, so ensureRoomKey treats this result as a failed
            // publish.
            return ApiClient.RoomE2eePutResult(0, "no wraps")
        }
        // Exceptions from the server call propagate to the caller.
        return api.putRoomE2eeWraps(roomId, keyVersion, wraps)
    }

    /**
     * Opens a wrappedKey string from the server in either form that publishRoomWraps writes, using
     * this device's private key.
     */
    private fun unwrapRoomKey(wrappedKeyJson: String): ByteArray {
        val single = runCatching { JSONObject(wrappedKeyJson) }.getOrNull()
        // A flat object with "eph" is the single-wrap form. Anything else must parse as the
        // per-device array, and JSONArray throws if it does not.
        if (single != null && single.has("eph")) {
            return unwrapKeyWithInfo(single, ROOM_WRAP_INFO)
        }
        val wraps = JSONArray(wrappedKeyJson)
        // A blank device id is created here on demand, which also stores it.
        val mine = myDeviceId.ifBlank { loadOrCreateDeviceId() }
        // Try this device's wrap first, then the rest.
        val ordered = ArrayList<JSONObject>()
        for (i in 0 until wraps.length()) {
            val wrap = wraps.optJSONObject(i) ?: continue
            val d = wrap.optString("d")
            if (d == mine) ordered.add(0, wrap) else ordered.add(wrap)
        }
        var last: Exception? = null
        for (wrap in ordered) {
            try {
                return unwrapKeyWithInfo(wrap, ROOM_WRAP_INFO)
            } catch (e: Exception) {
                last = e
            }
        }
        // Rethrows the last unwrap failure; an empty array, or one with no objects, ends in
        // IllegalStateException instead.
        throw last ?: IllegalStateException("room unwrap failed")
    }

    /** Encrypted DM media: decrypted with the peer's key and kept as a file in the local cache. */
    suspend fun resolveDmMedia(meta: E2eeMediaMeta, peerUserId: Int): ResolvedMediaAccess? {
        // Unencrypted or iv-less media is served by URL without downloading; an unresolved URL
        // falls back to the raw one.
        if (!meta.enc || meta.iv.isNullOrBlank()) {
            val url = MediaUrl.resolve(meta.url) ?: meta.url
            return ResolvedMediaAccess(displayUrl = url, mime = meta.mime, encrypted = false)
        }
        // A fetch or decrypt failure, like a null result, returns null.
        val plain = try {
            // The ciphertext is downloaded only for encrypted media.
            val cipherBytes = api.fetchMediaBytes(meta.url)
            // v3 media carries wraps. Metadata without wraps is opened with the pairwise key, as
            // decryptDmMediaBytes shows.
            decryptDmMediaBytes(cipherBytes, meta.iv, peerUserId, meta.wraps)
        } catch (_: Exception) {
            null
        } ?: return null

        // The extension comes from the file name first and from the mime type second.
        val ext = guessExtension(meta.name, meta.mime, meta.voice)
        // The cache name hashes url, iv, name and mime joined by "|", so the same media reuses one
        // file.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("${meta.url}|${meta.iv}|${meta.name}|${meta.mime}".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // DM and room media share this folder. Room hashes start with "room:", so the same url and
        // iv still give different names.
        val dir = SessionStore.mediaCacheDir().resolve("e2ee")
        Files.createDirectories(dir)
        val out = dir.resolve("$digest$ext")
        // An existing file is rewritten only when its size differs from the decrypted bytes.
        if (!Files.exists(out) || Files.size(out) != plain.size.toLong()) {
            Files.write(
                out,
                plain,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE,
            )
        }
        // Callers get a file: URI for display as well as the File itself.
        return ResolvedMediaAccess(
            displayUrl = out.toUri().toString(),
            localFile = out.toFile(),
            mime = meta.mime,
            encrypted = true,
        )
    }

    /**
     * Returns a readable URL for an attachment. Encrypted room media is decrypted into a
     * local cache file; null when the room key or the decryption is unavailable.
     */
    suspend fun resolveRoomMedia(meta: E2eeMediaMeta, roomId: Int): ResolvedMediaAccess? {
        // Unencrypted media, or media with no IV, is passed through without decryption. The raw
        // URL is used when MediaUrl cannot resolve it.
        if (!meta.enc || meta.iv.isNullOrBlank()) {
            val url = MediaUrl.resolve(meta.url) ?: meta.url
            return ResolvedMediaAccess(
                displayUrl = url,
                mime = meta.mime,
                encrypted = false,
            )
        }
        // Any failure returns null: no room key, a failed fetch, or a GCM tag mismatch thrown by
        // doFinal. Because of this, bytes that fail authentication are never written to the cache.
        val plain = try {
            // Key lookup may reach the network or even mint a key, as described in ensureRoomKey.
            val key = ensureRoomKey(roomId) ?: return null
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, b64Decode(meta.iv)),
            )
            // The cipher is set up before the download, so a malformed IV fails without fetching
            // anything.
            val ciphertext = api.fetchMediaBytes(meta.url)
            cipher.doFinal(ciphertext)
        } catch (_: Exception) {
            return null
        }

        val ext = guessExtension(meta.name, meta.mime, meta.voice)
        // Hashing room, url, iv, name and mime together means a change to any of them gives a new
        // file. The SHA-256 hex name is always 64 characters, and the extension is added after it.
        val cacheKey = MessageDigest.getInstance("SHA-256")
            .digest(
                "room:$roomId|${meta.url}|${meta.iv}|${meta.name}|${meta.mime}"
                    .toByteArray(Charsets.UTF_8),
            )
            .joinToString("") { "%02x".format(it) }
        val dir = SessionStore.mediaCacheDir().resolve("e2ee")
        Files.createDirectories(dir)
        val target = dir.resolve(cacheKey + ext)
        // The file is rewritten only when it is missing or its size differs from the decrypted
        // bytes, so repeat views reuse the cache. A same-size file is trusted as already correct.
        if (!Files.exists(target) || Files.size(target) != plain.size.toLong()) {
            Files.write(
                target,
                plain,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE,
            )
        }
        return ResolvedMediaAccess(
            displayUrl = target.toUri().toString(),
            localFile = target.toFile(),
            mime = meta.mime,
            encrypted = true,
        )
    }

    /**
     * Makes the next fetchPeer for this id ask the server.
     */
    fun invalidatePeer(peerId: Int) {
        synchronized(lock) { peerCache.remove(peerId) }
    }

    // ── v3 multi-device sealing ────────────────────────────────────────────

    private suspend fun sealWithMsgKey(plain: ByteArray, peerUserId: Int): JSONObject? {
        // Recipients are the peer's devices plus all of this user's devices. An empty list, for
        // example when the peer has E2EE off, returns null, which callers treat as "cannot
        // encrypt".
        val devices = collectDevices(peerUserId)
        if (devices.isEmpty()) return null
        // A fresh random 32-byte key and 12-byte IV are made for every message. The body is
        // encrypted once, and only the key is wrapped for each device.
        val msgKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(msgKey, "AES"),
            GCMParameterSpec(128, iv),
        )
        // ct includes the 16-byte GCM tag. A 5-byte text, for example, gives 21 bytes.
        val ct = cipher.doFinal(plain)
        val wraps = JSONArray()
        // A device whose wrap throws is skipped without error. The result is null only when no
        // device could be wrapped.
        devices.forEach { d ->
            try {
                // Each device gets its own ephemeral ECDH wrap of the same msgKey, using
                // DEVICE_WRAP_INFO.
                val w = wrapKeyForDevice(msgKey, d.publicKeyB64)
                wraps.put(
                    JSONObject()
                        .put("d", d.deviceId)
                        .put("eph", w.getString("eph"))
                        .put("iv", w.getString("iv"))
                        .put("ct", w.getString("ct")),
                )
            } catch (_: Exception) {
            }
        }
        if (wraps.length() == 0) return null
        // The v3 envelope holds the shared iv and ct plus one wrap per device, each tagged with
        // its d.
        return JSONObject()
            .put("v", 3)
            .put("iv", b64Encode(iv))
            .put("ct", b64Encode(ct))
            .put("w", wraps)
    }

    // ── Encrypted 1:1 media bytes ──────────────────────────────────────────

    private suspend fun encryptDmMediaBytes(plainBytes: ByteArray, peerUserId: Int): EncryptedDmMediaBytes? {
        // Checks enabled itself, so prepareDmMediaUpload returns null when outbound is off.
        if (!enabled || myUserId <= 0) return null
        return try {
            // Reuses the text sealing path. The ciphertext is then taken back out of the JSON as
            // raw bytes for upload.
            val v3 = sealWithMsgKey(plainBytes, peerUserId) ?: return null
            // The wraps are pulled out so they travel in the media metadata rather than in the
            // uploaded bytes.
            val wraps = buildList {
                val arr = v3.optJSONArray("w") ?: return@buildList
                for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { add(it) }
            }
            EncryptedDmMediaBytes(
                ivB64 = v3.getString("iv"),
                cipherBytes = b64Decode(v3.getString("ct")),
                wraps = wraps,
            )
        } catch (e: Exception) {
            throw notSent("file", e)
        }
    }

    /**
     * Reverses encryptDmMediaBytes. Any failure returns null instead of throwing.
     */
    private suspend fun decryptDmMediaBytes(
        cipherBytes: ByteArray,
        ivB64: String,
        peerUserId: Int,
        wraps: List<JSONObject>,
    ): ByteArray? {
        // This checks only the user id and not enabled, so decryption still runs after encryption
        // has been turned off.
        if (myUserId <= 0) return null
        return try {
            // When wraps are present, the v3 envelope is rebuilt from its parts and opened with
            // openV3. With no wraps, the key is derived from the peer's public key instead.
            if (wraps.isNotEmpty()) {
                val v3 = JSONObject()
                    .put("v", 3)
                    .put("iv", ivB64)
                    .put("ct", b64Encode(cipherBytes))
                    .put("w", JSONArray(wraps))
                openV3(v3)
            } else {
                val peer = fetchPeer(peerUserId)
                val peerKey = peer.publicKeyB64
                // A blank peer key gives null, the same result as a failed decrypt.
                if (peerKey.isNullOrBlank()) return null
                val aes = deriveAesKey(peerKey, peerUserId)
                val iv = b64Decode(ivB64)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(aes, "AES"),
                    GCMParameterSpec(128, iv),
                )
                cipher.doFinal(cipherBytes)
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun guessExtension(
        name: String?,
        mime: String?,
        voice: Boolean,
    ): String {
        // A null or blank name goes straight to the mime lookup.
        val trimmed = name?.trim().orEmpty()
        val lower = trimmed.lowercase()
        // The name's extension is used when it exists and is at most 8 characters. For example,
        // "clip.MP4" gives ".mp4" and "a.tar.gz" gives ".gz".
        if (lower.contains('.') && !lower.endsWith(".")) {
            val ext = lower.substringAfterLast('.', "")
            if (ext.isNotBlank() && ext.length <= 8) return ".$ext"
        }
        // Matching is by prefix, so "audio/ogg; codecs=opus" still gives ".ogg".
        val m = mime?.lowercase().orEmpty()
        // The specific prefixes must stay ahead of the generic "image/" and "video/" ones. voice
        // always gives ".ogg", and "image/jpeg" falls through to ".jpg".
        return when {
            voice || m.startsWith("audio/ogg") -> ".ogg"
            m.startsWith("audio/webm") -> ".webm"
            m.startsWith("audio/mpeg") -> ".mp3"
            m.startsWith("audio/wav") -> ".wav"
            m.startsWith("image/png") -> ".png"
            m.startsWith("image/webp") -> ".webp"
            m.startsWith("image/gif") -> ".gif"
            m.startsWith("image/") -> ".jpg"
            m.startsWith("video/webm") -> ".webm"
            m.startsWith("video/quicktime") -> ".mov"
            m.startsWith("video/") -> ".mp4"
            m == "application/pdf" -> ".pdf"
            else -> ".bin"
        }
    }

  /**
   * Opens a v3 envelope by trying each wrap with this device's private key. A failure to unwrap or
   * to decrypt the body moves on to the next wrap, so the first wrap that does both wins.
   */
  private fun openV3(payload: JSONObject): ByteArray {
    val wraps = payload.getJSONArray("w")
    // Creates and stores a device id when none is set yet.
    val mine = myDeviceId.ifBlank { loadOrCreateDeviceId() }

    // Try my device wrap first, then fall back to any wrap
    val order = mutableListOf<JSONObject>()
    for (i in 0 until wraps.length()) {
      val w = wraps.optJSONObject(i) ?: continue
      // A wrap addressed to this device goes to the front; the others stay in array order as
      // fallbacks.
      if (w.optString("d") == mine) order.add(0, w) else order.add(w)
    }

    var last: Exception? = null
    for (w in order) {
      try {
        val msgKey = unwrapKeyForMe(w)
        // iv and ct are decoded inside the loop, so a malformed payload fails every attempt and
        // the last error is rethrown.
        val iv = b64Decode(payload.getString("iv"))
        val ct = b64Decode(payload.getString("ct"))
        val gcm = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(msgKey, "AES"), GCMParameterSpec(128, iv)) }
        return gcm.doFinal(ct)
      } catch (e: Exception) {
        last = e
      }
    }
    // Without any usable wrap there is no earlier exception, so IllegalStateException is thrown
    // instead.
    throw last ?: IllegalStateException("unwrap failed")
  }

  /**
   * Works like openV3 but returns only the message key and never throws. The key is not checked
   * against any body, so the first wrap that opens is returned.
   */
  internal fun unwrapMsgKey(payload: JSONObject): ByteArray? {
    // A payload without w returns null at once.
    val wraps = payload.optJSONArray("w") ?: return null
    val mine = myDeviceId.ifBlank { loadOrCreateDeviceId() }

    // Try my device wrap first, then fall back to any wrap
    val order = mutableListOf<JSONObject>()
    for (i in 0 until wraps.length()) {
      val w = wraps.optJSONObject(i) ?: continue
      if (w.optString("d") == mine) order.add(0, w) else order.add(w)
    }

    for (w in order) {
      try {
        return unwrapKeyForMe(w)
      } catch (e: Exception) {
        // not wrapped for this device, try the next one
      }
    }
    // Null means there is no "w" array or no wrap could be opened with the local private key.
    return null
  }


  // ---------- Device targets helpers ----------

  private fun wrapKeyWithInfo(rawKey32: ByteArray, devicePublicB64: String, infoString: String): JSONObject {
    // A new ephemeral key pair is made for every wrap, so its public half must travel in "eph" for
    // the receiver to repeat the ECDH.
    val eph = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    // The recipient key must be a 65-byte uncompressed point; anything else throws from
    // decodeUncompressed.
    val peerPub = decodeUncompressed(b64Decode(devicePublicB64))

    val ka = KeyAgreement.getInstance("ECDH").apply {
      init(eph.private)
      doPhase(peerPub, true)
    }
    val shared = ka.generateSecret()
    val shared32 = padShared(shared)

    // Kotlin's default toByteArray is UTF-8, the same charset deriveAesKey names explicitly.
    val info = infoString.toByteArray()
    val material = shared32 + info
    // The wrap key is SHA-256 of the padded shared secret followed by the info bytes, so wrap and
    // unwrap must use the same info string or GCM authentication fails.
    val wrapKey = MessageDigest.getInstance("SHA-256").digest(material)

    val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
    val gcm = Cipher.getInstance("AES/GCM/NoPadding").apply {
      init(Cipher.ENCRYPT_MODE, SecretKeySpec(wrapKey, "AES"), GCMParameterSpec(128, iv))
    }
    // GCM appends its 16-byte tag, so a 32-byte key becomes 48 bytes of "ct".
    val ct = gcm.doFinal(rawKey32)

    // eph is sent as a raw uncompressed point, the same format as the stored public keys.
    return JSONObject()
      .put("eph", b64Encode(encodeUncompressed(eph.public as ECPublicKey)))
      .put("iv", b64Encode(iv))
      .put("ct", b64Encode(ct))
  }

  /**
   * Reverses wrapKeyWithInfo. ECDH between our private key and eph gives the secret the sender
   * computed, so the same hash yields the same wrap key.
   */
  private fun unwrapKeyWithInfo(wrap: JSONObject, infoString: String): ByteArray {
    val ephPub = decodeUncompressed(b64Decode(wrap.getString("eph")))
    // Throws when no private key has been stored yet.
    val priv = loadPrivateKey()

    val ka = KeyAgreement.getInstance("ECDH").apply {
      init(priv)
      doPhase(ephPub, true)
    }
    val shared = ka.generateSecret()
    val shared32 = padShared(shared)

    val info = infoString.toByteArray()
    val material = shared32 + info
    val wrapKey = MessageDigest.getInstance("SHA-256").digest(material)

    val iv = b64Decode(wrap.getString("iv"))
    val ctTag = b64Decode(wrap.getString("ct"))

    val gcm = Cipher.getInstance("AES/GCM/NoPadding").apply {
      init(Cipher.DECRYPT_MODE, SecretKeySpec(wrapKey, "AES"), GCMParameterSpec(128, iv))
    }
    // A wrap made for another key pair or another info string fails here with a tag error.
    val msgKey = gcm.doFinal(ctTag)
    // Only a 32-byte message key is accepted, even when the tag checks out.
    require(msgKey.size == 32) { "bad msg key len" }
    return msgKey
  }


  /**
   * Used for v3 message keys. Room keys use ROOM_WRAP_INFO, so a wrap of one kind cannot be opened
   * as the other.
   */
  internal fun wrapKeyForDevice(rawKey32: ByteArray, devicePublicB64: String): JSONObject = wrapKeyWithInfo(rawKey32, devicePublicB64, DEVICE_WRAP_INFO)

  private fun unwrapKeyForMe(wrap: JSONObject): ByteArray = unwrapKeyWithInfo(wrap, DEVICE_WRAP_INFO)

/**
 * Gathers the wrap targets for a direct message. Every call fetches both the peer and this user
 * from the server again.
 */
private suspend fun collectDevices(peerUserId: Int): List<DevicePub> {
  // Insertion order is kept, and a later add with the same device id replaces the key but keeps
  // its first position.
  val out = LinkedHashMap<String, DevicePub>()
  // Keyed by device id, so each device appears once
  fun add(d: DevicePub) {
    out[d.deviceId] = d
  }
  val peer = fetchPeer(peerUserId, forceRefresh = true)
  // If the peer has E2EE turned off, no targets are returned, not even this user's own devices.
  if (!peer.e2eeEnabled) return emptyList()
  peer.devices.forEach(::add)

  // This user's devices are added so that their other devices can read sent messages. A failed
  // fetch adds nothing here.
  val me = fetchPeer(myUserId, forceRefresh = true)
  me.devices.forEach(::add)

  // The local public key is added even when the server does not list this device yet.
  val myPub = synchronized(lock) { prefs.get(KEY_PUB, null) }
  val mine = myDeviceId.ifBlank { loadOrCreateDeviceId() }
  if (!myPub.isNullOrBlank()) {
    // If the server already lists this device id, the local key replaces the listed one.
    add(DevicePub(mine, myPub))
  }
  return out.values.toList()
}


  // ---------- Key resolution (raw P-256 uncompressed, base64) ----------

  private fun peerCacheFresh(entry: CachedPeerKey?, forceRefresh: Boolean): Boolean {
    // A forced refresh or a missing entry always counts as stale.
    if (forceRefresh || entry == null) return false
    val ageMs = System.currentTimeMillis() - entry.fetchedAtMs
    // Entries without any key expire sooner
    val emptyResult = entry.peer.devices.isEmpty() && entry.peer.publicKeyB64.isNullOrBlank()
    // For example, an entry fetched 20 s ago is stale if it has no key (over 15 s) but still fresh
    // if it has one (under 60 s).
    return if (emptyResult) ageMs < NULL_PEER_TTL_MS else ageMs < PEER_KEY_TTL_MS
  }

  /**
   * Returns the cached keys while they are fresh and otherwise asks the server. Server errors
   * never escape from here.
   */
  internal suspend fun fetchPeer(peerId: Int, forceRefresh: Boolean = false): PeerKey {
    // Read without the lock, unlike the room maps.
    val cached = peerCache[peerId]
    if (cached != null && peerCacheFresh(cached, forceRefresh)) return cached.peer
    try {
    val remote = api.fetchE2eePeerKey(peerId)

    val devices = remote.devices.map { d -> DevicePub(d.deviceId, d.publicKey) }

    // The main key prefers the account key and otherwise takes the first device's key.
    val mainPk = remote.publicKey ?: devices.firstOrNull()?.publicKeyB64
    // Without device entries, a lone account key is treated as a single device with the id
    // "legacy".
    val safeDevices = if (devices.isNotEmpty()) devices else remote.publicKey?.let { listOf(DevicePub("legacy", it)) } ?: emptyList()

    // e2eeEnabled is copied from the server, and collectDevices returns no targets when it is
    // false.
    val peer = PeerKey(publicKeyB64 = mainPk, devices = safeDevices, e2eeEnabled = remote.e2eeEnabled)
    peerCache[peerId] = CachedPeerKey(peer, System.currentTimeMillis())
    return peer
    } catch (e: Exception) { /* fall back to an empty entry below */ }
    // A failed fetch caches an empty, E2EE-enabled entry, so it counts as fresh for only 15
    // seconds before the server is asked again.
    val peer = PeerKey(publicKeyB64 = null, devices = emptyList(), e2eeEnabled = true)
    peerCache[peerId] = CachedPeerKey(peer, System.currentTimeMillis())
    return peer
  }

  
  private fun loadOrCreatePublicB64(): String? {
    val pub = prefs.get(KEY_PUB, null)
    val priv = prefs.get(KEY_PRIV, null)
    // A new pair is made only when either stored half is missing, and it replaces both halves.
    if (!pub.isNullOrBlank() && !priv.isNullOrBlank()) return pub
    return try {
      val kp = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
      // The public key is stored as a base64 raw 65-byte point. The private key is stored as
      // base64 PKCS#8, which loadPrivateKey reads back.
      val pubB64 = b64Encode(encodeUncompressed(kp.public as ECPublicKey))
      val privB64 = b64Encode(kp.private.encoded)
      prefs.put(KEY_PUB, pubB64)
      prefs.put(KEY_PRIV, privB64)
      pubB64
    } catch (e: Exception) {
      // A generation failure returns null, so ensureReady skips the upload.
      null
    }
  }

  private fun loadPrivateKey(): PrivateKey {
    // This fails when no private key has been stored yet.
    val b64 = prefs.get(KEY_PRIV, null) ?: error("no priv")
    return KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(b64Decode(b64)))
  }

    /**
     * Builds the pairwise key as SHA-256 of the padded ECDH secret and the INFO string with both
     * ids. It serves v1 messages and media without wraps.
     */
    private fun deriveAesKey(peerPublicB64: String, peerUserId: Int): ByteArray {
        val peerPublic = decodeUncompressed(b64Decode(peerPublicB64))
        val agreement = KeyAgreement.getInstance("ECDH").apply {
            init(loadPrivateKey())
            doPhase(peerPublic, true)
        }
        val shared = padShared(agreement.generateSecret())
        // Domain-separated KDF: bind the key to this protocol and to the IDs of
        // the two peers.
        val low = minOf(myUserId, peerUserId)
        val high = maxOf(myUserId, peerUserId)
        // Ordering the IDs makes both peers build the same info string. Users 7 and 3 both get
        // "yoyo-e2ee-v1:3:7".
        val info = "$INFO:$low:$high".toByteArray(Charsets.UTF_8)
        return MessageDigest.getInstance("SHA-256").digest(shared + info)
    }

    /**
     * The parts of a sealed DM attachment: the base64 iv, the raw ciphertext with its tag, and the
     * per-device wrap objects.
     */
    private data class EncryptedDmMediaBytes(val ivB64: String, val cipherBytes: ByteArray, val wraps: List<JSONObject>)

    /**
     * publicKeyB64 is the main key and may be null. devices is empty when neither devices nor an
     * account key were returned.
     */
    internal data class PeerKey(val publicKeyB64: String?, val devices: List<DevicePub>, val e2eeEnabled: Boolean)
    internal data class DevicePub(val deviceId: String, val publicKeyB64: String)
    /**
     * fetchedAtMs holds wall-clock milliseconds and is compared against the TTL constants.
     */
    private data class CachedPeerKey(val peer: PeerKey, val fetchedAtMs: Long)

    private fun addDevice(out: LinkedHashMap<String, DevicePub>, d: DevicePub) {
        /**
         * Keys on both device and public key, so a device with a new key is kept as a second
         * entry. The first duplicate wins.
         */
        val k = "${d.deviceId}|${d.publicKeyB64}"
        if (k !in out) out[k] = d
    }

    private fun roomMediaHex(it: Byte) = "%02x".format(it)
    private fun dmMediaHex(it: Byte) = "%02x".format(it)

    companion object {
        // Preference key names. Renaming one orphans the value already stored under it.
        private const val KEY_PUB = "pub_raw_b64"
        private const val KEY_PRIV = "priv_pkcs8_b64"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_REMOTE_OUTBOUND = "e2ee_remote_outbound"
        // An entry with no key at all is refetched after 15 s instead of 60 s.
        private const val NULL_PEER_TTL_MS = 15_000L
        private const val PEER_KEY_TTL_MS = 60_000L
        // Marks every encrypted body, for both DM and room messages.
        const val PREFIX = "YOYOE1:"
        // The base of the pairwise KDF info string, followed by the two ordered user ids.
        const val INFO = "yoyo-e2ee-v1"
        // The separate info strings keep message-key wraps and room-key wraps from opening each
        // other.
        const val DEVICE_WRAP_INFO = "yoyo-device-wrap-v1"
        const val ROOM_WRAP_INFO = "yoyo-room-wrap-v1"
        /** English first, then Arabic. */
        const val FAIL = "🔒 [encrypted — open on the device that sent it] / [مشفّرة — افتحها من الجهاز الذي أرسلها]"
        const val LOCKED = "🔒 Encrypted message / رسالة مشفرة"

        // Writes 0x04, then X, then Y, each fixed to 32 bytes, for 65 bytes in all.
        fun encodeUncompressed(pub: ECPublicKey): ByteArray {
            val x = pub.w.affineX.toFixed(32)
            val y = pub.w.affineY.toFixed(32)
            return ByteArray(65).also { out -> out[0] = 0x04; System.arraycopy(x, 0, out, 1, 32); System.arraycopy(y, 0, out, 33, 32) }
        }

        fun decodeUncompressed(raw: ByteArray): ECPublicKey {
            // 65 bytes means the 0x04 prefix, a 32-byte X and a 32-byte Y on secp256r1.
            require(raw.size == 65 && raw[0].toInt() == 0x04) { "bad public key" }
            val x = BigInteger(1, raw.copyOfRange(1, 33))
            val y = BigInteger(1, raw.copyOfRange(33, 65))
            // The curve parameters come from the provider's named secp256r1 spec, so decoded
            // points belong to the same curve used for key generation.
            val params = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
                .getParameterSpec(ECParameterSpec::class.java)
            return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(x, y), params)) as ECPublicKey
        }

        // BigInteger.toByteArray() is signed and minimal, so a coordinate with its top bit set
        // comes back as 33 bytes with a leading 0x00, and a small one comes back shorter. This
        // trims or left-pads it to exactly len bytes.
        private fun BigInteger.toFixed(len: Int): ByteArray {
            val bytes = toByteArray()
            if (bytes.size == len) return bytes
            if (bytes.size > len) return bytes.copyOfRange(bytes.size - len, bytes.size)
            return ByteArray(len).also { System.arraycopy(bytes, 0, it, len - bytes.size, bytes.size) }
        }

        // Forces the ECDH secret to 32 bytes, so the digest input always has a fixed width.
        // Shorter output is left-padded with zeros, and longer output keeps its last 32 bytes.
        fun padShared(shared: ByteArray): ByteArray = when {
            shared.size == 32 -> shared
            shared.size > 32 -> shared.copyOfRange(shared.size - 32, shared.size)
            else -> ByteArray(32).also { System.arraycopy(shared, 0, it, 32 - shared.size, shared.size) }
        }

        // Standard alphabet with padding, used for fields inside the JSON.
        fun b64Encode(bytes: ByteArray): String =
            Base64.getEncoder().encodeToString(bytes)
        // Accepts URL-safe input by mapping it to the standard alphabet. Trailing padding is
        // optional.
        fun b64Decode(s: String): ByteArray =
            Base64.getDecoder().decode(s.replace('-', '+').replace('_', '/'))
        // URL-safe alphabet without padding, used for the whole envelope after PREFIX.
        fun base64Url(bytes: ByteArray): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        // Uses the strict URL alphabet, so an envelope containing + or / throws, and the callers
        // turn that into FAIL.
        fun base64UrlDecode(s: String): ByteArray =
            Base64.getUrlDecoder().decode(s)
    }
}
