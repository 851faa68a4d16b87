package com.vallaria.messenger.desktop

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class E2eeManager {
    @Volatile
    private var myUserId: Int = 0

    suspend fun decryptMessages(list: List<ChatMessage>, myId: Int = myUserId): List<ChatMessage> =
        list.map { decryptMessage(it, myId) }

    fun parseMediaMeta(body: String?, type: String): E2eeMediaMeta? {
        if (body.isNullOrBlank()) return null
        val trimmed = body.trim()
        if (type.equals("image", ignoreCase = true) && (trimmed.startsWith("/uploads/") || trimmed.startsWith("http://") || trimmed.startsWith("https://"))) {
            return E2eeMediaMeta(url = trimmed, mime = "image/jpeg")
        }
        return try {
            val obj = JSONObject(trimmed)
            val url = obj.optString("url")
            if (url.isBlank()) return null
            val wraps = mutableListOf<JSONObject>()
            val warr = obj.optJSONArray("w")
            if (warr != null) for (i in 0 until warr.length()) { warr.optJSONObject(i)?.let { wraps.add(it) } }
            E2eeMediaMeta(
                url = url,
                name = obj.optString("name").ifBlank { null },
                mime = obj.optString("mime").ifBlank {
                    if (type.equals("image", ignoreCase = true)) "image/jpeg" else "application/octet-stream"
                },
                size = obj.optLong("size", 0L),
                durationMs = obj.optLong("durationMs").takeIf { it > 0L } ?: obj.optLong("duration").takeIf { it > 0L },
                isVoice = obj.optBoolean("voice", false),
                isEncrypted = obj.optBoolean("enc", false),
                ivB64 = obj.optString("iv").ifBlank { null },
                version = obj.optInt("v", 0).takeIf { it > 0 },
                wraps = wraps,
            )
        } catch (_: Exception) {
            null
        }
    }

    suspend fun prepareDmMediaUpload(
        plainBytes: ByteArray,
        peerUserId: Int,
        baseMeta: E2eeMediaMeta,
    ): PreparedDmMediaUpload? {
        val encrypted = encryptDmMediaBytes(plainBytes, peerUserId) ?: return null
        return PreparedDmMediaUpload(
            encrypted.cipherBytes,
            baseMeta.copy(
                isEncrypted = true,
                ivB64 = encrypted.ivB64,
                version = 3,
                wraps = encrypted.wraps,
            ),
        )
    }

    suspend fun encryptRoomText(plaintext: String, roomId: Int, memberIds: List<Int> = emptyList()): String {
        if (!enabled || myUserId <= 0 || roomId <= 0) return plaintext
        return try {
            val key = ensureRoomKey(roomId, memberIds) ?: return plaintext
            val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            val bundle = JSONObject().put("v", 2).put("t", "r").put("iv", b64Encode(iv))
            bundle.put("ct", b64Encode(cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))))
            "YOYOE1:" + base64Url(bundle.toString().toByteArray(Charsets.UTF_8))
        } catch (_: Exception) { plaintext }
    }

    suspend fun decryptRoomText(body: String, roomId: Int): String {
        if (!isEnvelope(body)) return body
        if (myUserId <= 0 || roomId <= 0) return "\uD83D\uDD12 [encrypted — open on the device that sent it] / [مشفّرة — افتحها من الجهاز الذي أرسلها]"
        return try {
            val bundle = JSONObject(String(base64UrlDecode(body.substring(7)), Charsets.UTF_8))
            if (bundle.optString("t") != "r" && bundle.optInt("v", 0) != 2) {
                return "\uD83D\uDD12 [encrypted — open on the device that sent it] / [مشفّرة — افتحها من الجهاز الذي أرسلها]"
            }
            val key = ensureRoomKey(roomId) ?: return "\uD83D\uDD12 [encrypted — open on the device that sent it] / [مشفّرة — افتحها من الجهاز الذي أرسلها]"
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, b64Decode(bundle.getString("iv"))))
            String(cipher.doFinal(b64Decode(bundle.getString("ct"))), Charsets.UTF_8)
        } catch (_: Exception) { "\uD83D\uDD12 [encrypted — open on the device that sent it] / [مشفّرة — افتحها من الجهاز الذي أرسلها]" }
    }

}
