/*
 * Checks MediaUrl's string rules against a fixed base URL set in yoyo.baseUrl before all tests.
 * The rules covered are resolving relative and absolute media paths, adding or replacing the
 * access token only on the app's own uploads, normalizing sticker shorthand, building cache keys
 * and reading a device id from a JWT.
 */
package com.vallaria.messenger.desktop

import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.BeforeAll

class MediaUrlTest {
    @Test
    fun resolveAddsTheTokenOnlyToOwnUploads() {
        // The token is URL-encoded, so t+1 becomes t%2B1.
        assertEquals("$BASE/uploads/a.png?token=t%2B1", MediaUrl.resolve("/uploads/a.png", "t+1"))
        // An existing token is replaced, not added twice.
        assertEquals("$BASE/uploads/a.png?token=new", MediaUrl.resolve("$BASE/uploads/a.png?token=old", "new"))
        // A bare file name is taken as a sticker under /uploads/stickers.
        assertEquals("$BASE/uploads/stickers/bye-hi.png?token=k", MediaUrl.resolve("bye-hi.png", "k"))
        // Paths outside uploads get no token and lose their query string.
        assertEquals("$BASE/avatars/me.png", MediaUrl.resolve("avatars/me.png?v=2", "k"))
        assertEquals("$BASE/uploads/a.png", MediaUrl.resolve("/uploads/a.png", null))
        // A URL on another host is returned unchanged.
        assertEquals("https://cdn.other.test/uploads/a.png?x=1", MediaUrl.resolve("https://cdn.other.test/uploads/a.png?x=1", "k"))
        // Emoji stickers and default have no URL, so resolve returns null.
        assertNull(MediaUrl.resolve("emoji:😀", "k"))
        assertNull(MediaUrl.resolve("default", "k"))
    }

    @Test
    fun stickerShorthandAndCacheKey() {
        assertEquals("/uploads/stickers/bye-hi.png", MediaUrl.normalizeMediaPath("\"bye-hi.png\""))
        assertEquals("/uploads/stickers/x.png", MediaUrl.normalizeMediaPath("stickers/x.png"))
        assertEquals("/uploads/files/x.png", MediaUrl.normalizeMediaPath("uploads/files/x.png"))
        // The cache key drops the query and fragment, so a changed token still maps to the same
        // entry.
        assertEquals("$BASE/uploads/a.png", MediaUrl.cacheKey("$BASE/uploads/a.png?token=abc#frag"))
    }

    @Test
    fun currentDeviceIdReadsTheJwtPayload() {
        // Only the payload part matters: it is base64url without padding, placed between a dummy
        // header and signature.
        fun jwt(payload: String) = "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray()) + ".sig"
        assertEquals(7, MediaUrl.currentDeviceId(jwt("""{"sub":1,"did":7}""")))
        assertEquals(12, MediaUrl.currentDeviceId(jwt("""{"did":12,"n":"ab"}""")))
        assertNull(MediaUrl.currentDeviceId(jwt("""{"sub":1}""")))
        assertNull(MediaUrl.currentDeviceId(jwt("not json")))
        // A value without dots gives null instead of throwing.
        assertNull(MediaUrl.currentDeviceId("garbage"))
    }

    companion object {
        private const val BASE = "https://chat.example.test"

        @JvmStatic
        @BeforeAll
        fun pointConfig() {
            // The base is set with a trailing slash, and the expected URLs show it is not doubled.
            System.setProperty("yoyo.baseUrl", "$BASE/")
        }
    }
}
