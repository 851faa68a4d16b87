package com.vallaria.messenger.desktop

import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class E2eeManager(private val api: ApiClient) {

    private val peerCache: MutableMap<Int, CachedPeerKey> = HashMap()
    private val lock = Any()
    @Volatile
    private var myUserId: Int = 0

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
                readableUrl = url,
                mime = meta.mime,
                decrypted = false,
            )
        }
        // Any failure returns null: no room key, a failed fetch, or a GCM tag mismatch thrown by
        // doFinal. Because of this, bytes that fail authentication are never written to the cache.
        val plain = try {
            val key = ensureRoomKey(roomId) ?: return null
            val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                javax.crypto.Cipher.DECRYPT_MODE,
                javax.crypto.spec.SecretKeySpec(key, "AES"),
                javax.crypto.spec.GCMParameterSpec(128, b64Decode(meta.iv)),
            )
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
            readableUrl = target.toUri().toString(),
            localFile = target.toFile(),
            mime = meta.mime,
            decrypted = true,
        )
    }

    suspend fun shareHistoryWithSiblingDevices(): Int? = withContext(Dispatchers.IO) {
        if (!enabled) return@withContext null
        val data = api.apiGet("/api/dm/keys/my/messages") as? JSONObject ?: return@withContext null
        // A missing peers array counts as zero records. null is returned only when the feature is
        // disabled or the response is not an object.
        val peers = data.optJSONArray("peers") ?: return@withContext 0
        var total = 0
        for (i in 0 until peers.length()) {
            val peerId = peers.optInt(i)
            // optInt gives 0 for entries that are not integers, so those entries are skipped here
            // along with negative ids.
            if (peerId <= 0) continue
            val msgsRes = api.apiGet("/api/dm/keys/my/messages?peer_id=$peerId") as? JSONObject ?: continue
            val msgs = msgsRes.optJSONArray("messages") ?: continue
            for (j in 0 until msgs.length()) {
                val rec = msgs.optJSONObject(j) ?: continue
                // Only records that importHistoryRecord accepts are counted in the total.
                importHistoryRecord(rec) ?: continue
                total++
            }
        }
        total
    }

    fun invalidatePeer(peerId: Int) {
        synchronized(lock) { peerCache.remove(peerId) }
    }

    // ── v3 multi-device sealing ────────────────────────────────────────────

    private suspend fun sealWithMsgKey(plain: ByteArray, peerUserId: Int): JSONObject? {
        val devices = collectDevices(peerUserId)
        if (devices.isEmpty()) return null
        // A fresh random 32-byte key and 12-byte IV are made for every message. The body is
        // encrypted once, and only the key is wrapped for each device.
        val msgKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            javax.crypto.Cipher.ENCRYPT_MODE,
            javax.crypto.spec.SecretKeySpec(msgKey, "AES"),
            javax.crypto.spec.GCMParameterSpec(128, iv),
        )
        val ct = cipher.doFinal(plain)
        val wraps = JSONArray()
        // A device whose wrap throws is skipped without error. The result is null only when no
        // device could be wrapped.
        devices.forEach { d ->
            try {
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
        return JSONObject()
            .put("v", 3)
            .put("iv", b64Encode(iv))
            .put("ct", b64Encode(ct))
            .put("w", wraps)
    }

    // ── Encrypted 1:1 media bytes ──────────────────────────────────────────

    private suspend fun encryptDmMediaBytes(plainBytes: ByteArray, peerUserId: Int): EncryptedDmMediaBytes? {
        if (!enabled || myUserId <= 0) return null
        return try {
            val v3 = sealWithMsgKey(plainBytes, peerUserId) ?: return null
            val wraps = buildList {
                val arr = v3.optJSONArray("w") ?: return@buildList
                for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { add(it) }
            }
            EncryptedDmMediaBytes(
                iv = v3.getString("iv"),
                ciphertext = b64Decode(v3.getString("ct")),
                wraps = wraps,
            )
        } catch (_: Exception) {
            null
        }
    }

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
                if (peerKey.isNullOrBlank()) return null
                val aes = deriveAesKey(peerKey, peerUserId)
                val iv = b64Decode(ivB64)
                val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(
                    javax.crypto.Cipher.DECRYPT_MODE,
                    javax.crypto.spec.SecretKeySpec(aes, "AES"),
                    javax.crypto.spec.GCMParameterSpec(128, iv),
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
        val trimmed = name?.trim().orEmpty()
        val lower = trimmed.lowercase()
        // The name's extension is used when it exists and is at most 8 characters. For example,
        // "clip.MP4" gives ".mp4" and "a.tar.gz" gives ".gz".
        if (lower.contains('.') && !lower.endsWith(".")) {
            val ext = lower.substringAfterLast('.', "")
            if (ext.isNotBlank() && ext.length <= 8) return ".$ext"
        }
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
}
