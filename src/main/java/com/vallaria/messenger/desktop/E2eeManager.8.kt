package com.vallaria.messenger.desktop

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import javax.crypto.KeyAgreement
import org.json.JSONObject
import java.security.interfaces.ECPublicKey

class E2eeManager {

    @Volatile
    private var myUserId: Int = 0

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
        val info = "yoyo-e2ee-v1:$low:$high".toByteArray(Charsets.UTF_8)
        return MessageDigest.getInstance("SHA-256").digest(shared + info)
    }

    private data class EncryptedDmMediaBytes(val ivB64: String, val cipherBytes: ByteArray, val wraps: List<JSONObject>)

    private data class PeerKey(val publicKeyB64: String?, val devices: List<DevicePub>, val e2eeEnabled: Boolean)
    private data class DevicePub(val deviceId: String, val publicKeyB64: String)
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

        // The padded encoding is what gets returned.
        fun b64Encode(bytes: ByteArray): String =
            Base64.getEncoder().withoutPadding().encodeToString(bytes).let { Base64.getEncoder().encodeToString(bytes) }
        // Accepts URL-safe input by mapping it to the standard alphabet. Trailing padding is
        // optional.
        fun b64Decode(s: String): ByteArray =
            Base64.getDecoder().decode(s.replace('-', '+').replace('_', '/'))
        fun base64Url(bytes: ByteArray): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        fun base64UrlDecode(s: String): ByteArray =
            Base64.getUrlDecoder().decode(s)
    }
}
