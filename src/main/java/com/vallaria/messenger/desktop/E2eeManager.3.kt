package com.vallaria.messenger.desktop

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// This file shows part 3 of 8 of the E2eeManager class. It holds the room message
// decryption, the room media upload preparation and the room key lookup and creation.
// Members used here but declared in other parts:
//   fun getEnabled(): Boolean
//   fun isEnvelope(body: String?): Boolean
//   suspend fun decryptRoomText(body: String, roomId: Int): String
//   fun cacheRoomKey(roomId: Int, raw: ByteArray, version: Int)
//   suspend fun publishRoomWraps(roomId: Int, roomKeyRaw: ByteArray, memberIds: List<Int>, keyVersion: Int): ApiClient.RoomE2eePutResult
//   fun unwrapRoomKey(wrappedKeyJson: String): ByteArray
//   companion object Companion
class E2eeManager(
    internal val api: ApiClient
) {
    private val lock = Any()
    private val roomKeyCache = mutableMapOf<Int, ByteArray>()
    private val roomPendingVersion = mutableMapOf<Int, Int>()

    @Volatile
    private var myUserId: Int = 0

    suspend fun decryptRoomMessage(msg: ChatMessage): ChatMessage {
        if (msg.type.lowercase() !in setOf("text", "sticker")) return msg
        if (!isEnvelope(msg.body)) return msg
        val rid = msg.roomId ?: return msg
        return msg.copy(body = decryptRoomText(msg.body, rid))
    }

    suspend fun decryptRoomMessages(list: List<ChatMessage>): List<ChatMessage> =
        list.map { decryptRoomMessage(it) }

    suspend fun prepareRoomMediaUpload(
        plainBytes: ByteArray,
        roomId: Int,
        memberIds: List<Int> = emptyList(),
        baseMeta: E2eeMediaMeta
    ): PreparedDmMediaUpload? {
        if (!getEnabled() || myUserId <= 0 || roomId <= 0) return null
        try {
            val key = ensureRoomKey(roomId, memberIds) ?: return null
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
                    encrypted = true,
                    nonceB64 = b64Encode(nonce),
                    encryptionVersion = 2,
                    keyWraps = emptyList()
                )
            )
        } catch (_: Exception) {
            return null
        }
    }

    suspend fun ensureRoomKey(
        roomId: Int,
        memberIds: List<Int> = emptyList(),
        forceRefresh: Boolean = false,
        keyVersion: Int? = null
    ): ByteArray? {
        if (myUserId <= 0 || roomId <= 0) return null
        return try {
            // A pending version recorded for the room overrides the caller's keyVersion, and any
            // expected version skips the cache so the server copy is checked.
            val expectedVersion = synchronized(lock) { roomPendingVersion[roomId] } ?: keyVersion
            if (!forceRefresh && expectedVersion == null) {
                synchronized(lock) { roomKeyCache[roomId] }
                    ?.let { return it }
            }
            val state = api.fetchRoomE2ee(roomId)
            if (!state.wrappedKey.isNullOrBlank()) {
                val raw = unwrapRoomKey(state.wrappedKey)
                // An older server key than expected is rejected; control then falls through to
                // generating a new key.
                val acceptable = expectedVersion == null || state.keyVersion >= expectedVersion
                if (acceptable) {
                    cacheRoomKey(roomId, raw, state.keyVersion)
                    if (getEnabled() && state.missingMemberIds.isNotEmpty()) {
                        // Wrap failures for missing members are ignored; the key is still
                        // returned.
                        runCatching {
                            publishRoomWraps(roomId, raw, state.missingMemberIds, state.keyVersion)
                        }
                    }
                    return raw
                }
            }
            if (!getEnabled()) return null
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

}
