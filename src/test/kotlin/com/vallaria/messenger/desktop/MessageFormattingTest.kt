/*
 * Pins MessageFormatting's label, preview and parsing rules with literal message bodies. `label`
 * wraps a body in a message from user 2 to user 1 and asks for its display label as seen by `me`,
 * so call log wording can be checked from both ends. The cases cover call logs, media kinds, text
 * bodies that carry JSON payloads, and the location and album parsers, including malformed input.
 */
package com.vallaria.messenger.desktop

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import com.vallaria.messenger.desktop.MessageFormatting as F

class MessageFormattingTest {
    private fun label(type: String, body: String, me: Int = 1) =
        F.displayLabel(ChatMessage(id = 1, fromId = 2, toId = 1, body = body, type = type), me)

    @Test
    fun callLogLabelsAndIcon() {
        val answeredVideo = """{"callType":"video","outcome":"answered","durationSec":125}"""
        // 125 seconds shows as 2:05; the label gives Arabic text, then a slash, then English.
        assertEquals("مكالمة فيديو · 2:05 / Video call · 2:05", label("call_log", answeredVideo))
        assertEquals("📹", F.callLogIcon(ChatMessage(id = 1, fromId = 2, body = answeredVideo, type = "call_log")))
        // An empty call log body falls back to the voice call icon.
        assertEquals("📞", F.callLogIcon(ChatMessage(id = 1, fromId = 2, body = "{}", type = "call_log")))
        // Uses the alternate keys type and status in place of callType and outcome.
        val cancelled = """{"type":"voice","status":"cancelled","byUserId":1}"""
        // The user who cancelled (byUserId 1) sees a cancelled call, and the other side sees a
        // missed call; the types callLog and call are accepted as well.
        assertEquals("ألغيت مكالمة صوتية / Cancelled voice call", label("callLog", cancelled, me = 1))
        assertEquals("مكالمة صوتية فائتة / Missed voice call", label("call", cancelled, me = 2))
        assertEquals("لا يوجد رد / No answer", label("call_log", """{"outcome":"no_answer","fromUserId":1}"""))
    }

    @Test
    fun mediaAndSpecialKindLabels() {
        // An emoji sticker's label is the emoji itself.
        assertEquals("😀", label("sticker", """{"url":"emoji:😀"}"""))
        assertEquals(F.STICKER_PREVIEW, label("sticker", "/uploads/stickers/cat.png"))
        // A .mov name gets the video icon; an image mime gives the photo preview, and other files
        // get the paperclip.
        assertEquals("🎬 clip.mov", label("file", """{"url":"/uploads/a","name":"clip.mov"}"""))
        assertEquals(F.PHOTO_PREVIEW, label("file", """{"url":"/uploads/b","mime":"image/png","name":"scan"}"""))
        assertEquals("📎 report.pdf", label("file", """{"url":"/uploads/c","name":"report.pdf"}"""))
        // A file body that is not JSON falls back to a generic file label.
        assertEquals("📎 File", label("file", "not json"))
        // Entries without a url are not counted: three entries give an album of 2.
        assertEquals("📷 Album (2)", label("album", """[{"url":"/u/1"},{"url":"/u/2"},{"name":"lost"}]"""))
        // An items object with a single entry previews as one photo.
        assertEquals(F.PHOTO_PREVIEW, label("album", """{"items":[{"url":"/u/1"}]}"""))
        assertEquals(F.LOCATION_PREVIEW, label("location", """{"lat":1,"lng":2}"""))
        assertEquals(F.VOICE_PREVIEW, label("audio", """{"url":"/u/v.ogg"}"""))
        assertEquals("Buzz!", label("buzz", " "))
        // The type matches regardless of case, and a deleted message never shows its body.
        assertEquals(F.DELETED_PREVIEW, label("Deleted", "secret"))
    }

    @Test
    fun textBodiesThatCarryPayloads() {
        // Whitespace around the body is trimmed before it is read as JSON.
        assertEquals("🔥", label("text", """ {"url":"emoji:🔥"} """))
        assertEquals(F.STICKER_PREVIEW, label("text", """{"src":"/stickers/bye-hi.png"}"""))
        // A url outside uploads, paired with a name, reads as a file.
        assertEquals("📎 notes", label("text", """{"url":"blob-17","name":"notes"}"""))
        // JSON that matches no known payload shape is shown as written.
        assertEquals("""{"note":"plain"}""", label("text", """{"note":"plain"}"""))
        // Coordinates in a text message stay plain text; only the location type reads them as a
        // place.
        assertEquals("""{"lat":1.5,"lng":2.5}""", label("text", """{"lat":1.5,"lng":2.5}"""))
        assertFalse(ChatMessage(id = 1, fromId = 2, body = """{"lat":1.5,"lng":2.5}""", type = "location").isSticker)
    }

    @Test
    fun previewTypeDecidesBeforeStickerJson() {
        // The file type decides before any check for sticker JSON.
        assertEquals(F.FILE_PREVIEW, F.previewFor("file", """{"url":"/uploads/report.txt","name":"report.txt"}"""))
        // For a text message, a sticker path inside the JSON decides.
        assertEquals(F.STICKER_PREVIEW, F.previewFor("text", """{"url":"/uploads/stickers/cat.png"}"""))
    }

    @Test
    fun parseLocationKeyVariantsAndRejections() {
        assertEquals(LocationMeta(1.5, -2.25, "Home"), F.parseLocation("""{"lat":1.5,"lng":-2.25,"label":"Home"}"""))
        // The keys latitude and lon are accepted, and an empty label becomes no label.
        assertEquals(LocationMeta(3.0, 4.0), F.parseLocation("""{"latitude":3,"lon":4,"label":""}"""))
        // Numbers given as strings are accepted.
        assertEquals(LocationMeta(5.0, 6.0), F.parseLocation("""{"lat":"5","longitude":6}"""))
        // A non-numeric value is rejected, as is 1e999, which overflows to infinity; a missing key
        // and plain comma text are rejected too.
        assertNull(F.parseLocation("""{"lat":"north","lng":2}"""))
        assertNull(F.parseLocation("""{"lat":1e999,"lng":2}"""))
        assertNull(F.parseLocation("""{"lat":1}"""))
        assertNull(F.parseLocation("52.1,4.3"))
    }

    @Test
    fun parseAlbumItemsShapes() {
        // Non-object entries and empty urls are skipped, and optional fields are carried through.
        val bare = F.parseAlbumItems("""[{"url":"/u/1","enc":true,"iv":"aXY=","v":3},"junk",{"url":""},{"url":"/u/2","size":9}]""")
        assertEquals(listOf(AlbumItem("/u/1", enc = true, iv = "aXY=", v = 3), AlbumItem("/u/2", size = 9)), bare)
        assertEquals(listOf("/u/3"), F.parseAlbumItems("""{"items":[{"name":"x"},{"url":"/u/3"}]}""").map { it.url })
        // A single object without items is not an album.
        assertEquals(emptyList(), F.parseAlbumItems("""{"url":"/u/4"}"""))
        assertEquals(emptyList(), F.parseAlbumItems("[broken"))
    }
}
