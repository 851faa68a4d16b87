/*
 * Sends media from the local controller in a direct chat and checks what the peer JVM received.
 * Before each test the chat with contact 2 is opened unless it is already selected. `received`
 * asks the peer for its latest message of a given type and parses the JSON reply, which holds the
 * body and, where the peer opened the file, a sha hash or leading bytes. Each check also asserts
 * that the send left no action error on the local side.
 */
package com.vallaria.messenger.desktop

import java.io.File
import kotlin.random.Random
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Jobs 6 to 10 in a DM: alice here sends, bob in a peer JVM receives. */
class MediaTest {
    companion object {
        private lateinit var setup: AliceAndBob
        private val server get() = setup.server
        private val bob get() = setup.bob
        private val c get() = setup.c

        @JvmStatic
        @BeforeAll
        fun up() {
            setup = AliceAndBob()
        }

        @JvmStatic
        @AfterAll
        fun down() = setup.close()
    }

    @BeforeEach
    fun openBob() {
        // Opening only when needed avoids reloading the chat between tests in the shared setup.
        if (c.selectedContact.value?.id != 2) c.openChat(c.contact(2))
    }

    private fun received(type: String): JSONObject = JSONObject(bob.cmd("media 1 $type")).also {
        assertEquals(null, c.actionError.value)
    }

    @Test
    fun `an encrypted image arrives and opens byte for byte on the other side`() {
        // Random bytes make the hash unique to this run.
        val bytes = Random.nextBytes(40_000)
        val file = File.createTempFile("photo", ".png").apply { writeBytes(bytes); deleteOnExit() }
        runBlocking { c.sendMedia(PendingMediaDraft(listOf(file))).join() }
        val got = received("image")
        // The peer decrypted the image back to the same bytes.
        assertEquals(sha256(bytes), got.getString("sha"))
        val meta = JSONObject(got.getString("body"))
        assertTrue(meta.getBoolean("enc"))
        // Fetches the stored object as raw bytes without decrypting, so its hash must differ from
        // the original's.
        val stored = runBlocking { c.api.fetchMediaBytes(meta.getString("url")) }
        assertNotEquals(sha256(bytes), sha256(stored), "the server keeps only ciphertext")
    }

    @Test
    fun `a sticker from the picker arrives as a sticker`() {
        // Waits for the sticker list, skipping emoji stickers so that the url names an uploaded
        // image.
        val star = eventually("stickers") { c.stickers.value.flatMap { it.stickers }.firstOrNull { !MediaUrl.isEmojiSticker(it.url) } }
        runBlocking { c.sendStickerTo(star.url).join() }
        assertEquals(star.url, JSONObject(received("sticker").getString("body")).getString("url"))
    }

    @Test
    fun `a location arrives with the looked-up place and coordinates`() {
        runBlocking { c.sendLocation(2).join() }
        val loc = MessageFormatting.parseLocation(received("location").getString("body"))!!
        // Coordinates are compared within 1e-6, since they pass through text as decimal numbers.
        assertEquals(38.7223, loc.lat, 1e-6)
        assertEquals(-9.1393, loc.lng, 1e-6)
        assertEquals("Lisbon, Lisbon, Portugal", loc.label)
    }

    @Test
    fun `a recorded voice message arrives and opens as a WAV file`() {
        // Recording starts asynchronously; the flag turns on once capture is running.
        c.startVoiceRecording()
        eventually("recording") { c.recording.value }
        // Records for about 400 ms, leaving margin for the check that the duration is at least 300
        // ms.
        Thread.sleep(400)
        c.stopVoiceRecording()
        eventually("recording stopped") { !c.recording.value }
        val got = received("voice")
        // A WAV file starts with the bytes RIFF.
        assertEquals("RIFF", got.getString("head"))
        val meta = JSONObject(got.getString("body"))
        assertTrue(meta.getBoolean("voice") && meta.getBoolean("enc"))
        assertTrue(meta.getLong("durationMs") >= 300)
        // A sha is present only when the peer could open the file.
        assertFalse(got.isNull("sha"))
    }
}
