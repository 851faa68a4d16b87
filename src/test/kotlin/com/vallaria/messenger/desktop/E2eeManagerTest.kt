/*
 * Tests E2eeManager against a MockWebServer that serves the feature flag, key and upload
 * endpoints. Setup order matters: the dispatcher is set, the server started and its URL written to
 * yoyo.baseUrl before the ApiClient is built, then stored device keys are removed and a session
 * saved. ensureReady then uploads this device's key, which the dispatcher keeps in myDevice and
 * serves back as user 1's device list. Contact 2 has one device whose key pair the test owns, so a
 * test can open a wrap by hand and check the envelope format without going through decryptText.
 * Volatile fields carry data between the test thread and the server's dispatch thread.
 */
package com.vallaria.messenger.desktop

import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.prefs.Preferences
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll

class E2eeManagerTest {
    /**
     * Drops the YOYOE1: prefix and base64url-decodes the rest into the envelope JSON.
     */
    private fun envelopeJson(env: String) =
        JSONObject(String(E2eeManager.base64UrlDecode(env.removePrefix(E2eeManager.PREFIX))))

    @Test
    fun dmTextIsSealedForEveryDeviceAndOpensBack() = runBlocking {
        // Seals for contact 2; the manager looks up both the local user's device list and the
        // recipient's.
        val env = e2ee.encryptText("hello bob", 2)

        assertTrue(env.startsWith("YOYOE1:"), env)
        val payload = envelopeJson(env)
        val wraps = payload.getJSONArray("w")
        // One wrap per device, named in field d: this device, so the sender can reopen its own
        // message, and the recipient's single device.
        assertEquals(setOf(e2ee.myDeviceId, "bob-phone"), (0 until wraps.length()).map { wraps.getJSONObject(it).getString("d") }.toSet())
        assertEquals(2, wraps.length())
        // bob's device opens its own wrap with its private key (same P-256 ECDH + SHA-256 wrap scheme)
        val bobWrap = (0 until wraps.length()).map { wraps.getJSONObject(it) }.first { it.getString("d") == "bob-phone" }
        // Recovers the message key from the recipient's wrap with the test's own private key.
        val msgKey = unwrapAsBob(bobWrap)
        // The body is AES-GCM with a 128-bit tag under that key and the envelope's iv.
        val body = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(msgKey, "AES"), GCMParameterSpec(128, E2eeManager.b64Decode(payload.getString("iv"))))
        }.doFinal(E2eeManager.b64Decode(payload.getString("ct")))
        assertEquals("hello bob", String(body))

        // The manager opens its own envelope through its own wrap, as sender 1 of message 9.
        val opened = e2ee.decryptMessages(listOf(ChatMessage(id = 9, fromId = 1, toId = 2, body = env)), 1)
        assertEquals("hello bob", opened.single().body)

        // Flips the low bit of the first ciphertext byte, so the GCM tag check must fail.
        val ct = E2eeManager.b64Decode(payload.getString("ct")).also { it[0] = (it[0].toInt() xor 1).toByte() }
        val tampered = E2eeManager.PREFIX + E2eeManager.base64Url(payload.put("ct", E2eeManager.b64Encode(ct)).toString().toByteArray())
        // A failed open returns the FAIL marker instead of throwing.
        assertEquals(E2eeManager.FAIL, e2ee.decryptText(tampered, 2))
    }

    @Test
    fun dmMediaRoundTripsByteForByte() = runBlocking {
        // A fixed pattern makes the round trip checkable: byte i is i*31+7 cut to a byte, so byte
        // 1 is 38.
        val plain = ByteArray(70_000) { (it * 31 + 7).toByte() }
        // prepareDmMediaUpload returns null on failure, and assertNotNull turns that into a test
        // failure.
        val prepared = assertNotNull(e2ee.prepareDmMediaUpload(plain, 2, E2eeMediaMeta(url = "", name = "clip.bin", mime = "application/octet-stream")))
        assertTrue(prepared.meta.enc)
        assertEquals(2, prepared.meta.wraps.size)
        assertFalse(prepared.cipherBytes.contentEquals(plain))
        // The dispatcher serves these ciphertext bytes at /uploads/c1.bin.
        uploaded = prepared.cipherBytes

        // With the meta pointing at the served ciphertext, resolve downloads it, unwraps the key
        // and decrypts the bytes into a local file.
        val resolved = assertNotNull(e2ee.resolveDmMedia(prepared.meta.copy(url = server.url("/uploads/c1.bin").toString()), 2))

        assertTrue(resolved.encrypted)
        assertContentEquals(plain, assertNotNull(resolved.localFile).readBytes())
    }

    @Test
    fun roomTextAndMediaAreNotSentPlainWhenTheRoomKeyCannotBeFetched() = runBlocking {
        // This server answers 404 for room 5's key state.
        assertFailsWith<ApiException> { e2ee.encryptRoomText("hello room", 5) }
        // Neither call may fall back to plaintext: both throw ApiException when the room's key
        // state cannot be fetched.
        assertFailsWith<ApiException> { e2ee.prepareRoomMediaUpload(ByteArray(10), 5, baseMeta = E2eeMediaMeta(url = "")) }
        // The runBlocking body has to end in Unit for the test method to return void, because
        // assertFailsWith returns the exception.
        Unit
    }

    companion object {
        private val server = MockWebServer()
        private lateinit var e2ee: E2eeManager
        /**
         * A P-256 key pair owned by the test acts as the recipient's device.
         */
        private val bob = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        /**
         * The public key in uncompressed form, base64-encoded, as the key endpoints return it.
         */
        private val bobPub = E2eeManager.b64Encode(E2eeManager.encodeUncompressed(bob.public as ECPublicKey))
        /**
         * Written on the dispatch thread when the key is uploaded and read when serving user 1's
         * keys, hence volatile.
         */
        @Volatile private var myDevice = JSONObject()
        @Volatile private var uploaded = ByteArray(0)

        /**
         * Opens a wrap the way the manager builds it: ECDH with the ephemeral key, then SHA-256
         * over the padded secret followed by DEVICE_WRAP_INFO, then AES-GCM decryption of the
         * wrapped key.
         */
        private fun unwrapAsBob(w: JSONObject): ByteArray {
            val eph = E2eeManager.decodeUncompressed(E2eeManager.b64Decode(w.getString("eph")))
            val shared = KeyAgreement.getInstance("ECDH").apply { init(bob.private); doPhase(eph, true) }.generateSecret()
            val key = MessageDigest.getInstance("SHA-256").digest(E2eeManager.padShared(shared) + E2eeManager.DEVICE_WRAP_INFO.toByteArray())
            return Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, E2eeManager.b64Decode(w.getString("iv"))))
            }.doFinal(E2eeManager.b64Decode(w.getString("ct")))
        }

        @JvmStatic
        @BeforeAll
        fun setUp() = runBlocking {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // JSON content type for every reply except the raw upload and the 404.
                    val r = MockResponse().setHeader("Content-Type", "application/json")
                    return when (request.path) {
                        "/api/feature-flags" -> r.setBody("""{"flags":{"e2ee_outbound":true}}""")
                        "/api/e2ee/key" -> {
                            // Keeps this device's uploaded key, so user 1's key lookup returns it.
                            myDevice = JSONObject(request.body.readUtf8())
                            r.setBody("{}")
                        }
                        "/api/e2ee/key/1" -> r.setBody(JSONObject().put("devices", JSONArray().put(myDevice)).toString())
                        "/api/e2ee/key/2" -> r.setBody(JSONObject().put("publicKey", bobPub)
                            .put("devices", JSONArray().put(JSONObject().put("deviceId", "bob-phone").put("publicKey", bobPub))).toString())
                        "/uploads/c1.bin" -> MockResponse().setBody(Buffer().write(uploaded))
                        else -> MockResponse().setResponseCode(404)
                    }
                }
            }
            server.start()
            // Has to be set before ApiClient is built, so that the client targets this server.
            System.setProperty("yoyo.baseUrl", server.url("/").toString().trimEnd('/'))
            // Removes stored E2EE keys so that ensureReady creates and uploads a new device key.
            Preferences.userRoot().node("com/vallaria/messenger/desktop/e2ee").removeNode()
            SessionStore.save(AuthSession(YoyoUser(1, "alice", "Alice"), "a1", "r1"))
            e2ee = E2eeManager(ApiClient())
            e2ee.ensureReady(1)
            assertTrue(e2ee.enabled)
            // The uploaded device must be this manager's. Its key is 65 bytes: an uncompressed
            // P-256 point is one prefix byte plus two 32-byte coordinates.
            assertEquals(e2ee.myDeviceId, myDevice.getString("deviceId"))
            assertEquals(65, E2eeManager.b64Decode(myDevice.getString("publicKey")).size)
        }

        @JvmStatic
        @AfterAll
        fun tearDown() {
            server.shutdown()
            // Removes the session saved in setUp.
            SessionStore.clear()
        }
    }
}
