/*
 * Tests ApiClient against one MockWebServer shared by the class, whose URL is set as the base URL
 * before any test runs. Each test queues JSON responses, starts from a session holding tokens a1
 * and r1, then checks the requests in the order they arrive. The tests cover an expired token
 * refreshed once with the call replayed and the new tokens stored, a rejected refresh surfacing as
 * "Session expired" with no replay, and parsing that drops entries without a usable id.
 */
package com.vallaria.messenger.desktop

import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll

class ApiClientTest {
    private val api = ApiClient()

    @BeforeTest
    fun signIn() {
        // Drains requests left over from earlier tests, so takeRequest here sees only this test's
        // calls.
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) continue
        SessionStore.save(AuthSession(YoyoUser(1, "alice", "Alice"), "a1", "r1"))
    }

    @AfterTest
    fun signOut() = SessionStore.clear()

    private fun json(body: String, code: Int = 200) =
        server.enqueue(MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body))

    @Test
    fun expiredAccessTokenIsRefreshedOnceAndTheCallReplayed() = runBlocking {
        json("""{"error":"expired"}""", 401)
        json("""{"user":{"id":1,"yahooId":"alice"},"accessToken":"a2","refreshToken":"r2"}""")
        json("""{"contacts":{"Friends":[{"id":2,"yahooId":"bob"},{"yahooId":"no-id"}],"Empty":[]}}""")

        val groups = api.fetchContacts()

        // The contact without an id and the empty group are both dropped from the result.
        assertEquals(mapOf("Friends" to listOf(2)), groups.mapValues { (_, l) -> l.map { it.id } })
        val first = server.takeRequest()
        assertEquals("/api/contacts", first.path)
        assertEquals("Bearer a1", first.getHeader("Authorization"))
        val refresh = server.takeRequest()
        assertEquals("POST /api/refresh", "${refresh.method} ${refresh.path}")
        // The refresh call carries no bearer header; the refresh token travels in the JSON body.
        assertNull(refresh.getHeader("Authorization"))
        assertEquals("r1", JSONObject(refresh.body.readUtf8()).getString("refreshToken"))
        val replay = server.takeRequest()
        assertEquals("/api/contacts", replay.path)
        assertEquals("Bearer a2", replay.getHeader("Authorization"))
        assertEquals("a2", SessionStore.accessToken())
        assertEquals("r2", SessionStore.refreshToken())
        // A zero timeout confirms nothing else was sent after the replay.
        assertNull(server.takeRequest(0, TimeUnit.MILLISECONDS), "one refresh, one replay")
    }

    @Test
    fun rejectedRefreshReadsAsSessionExpiredWithoutReplay() = runBlocking {
        json("""{"error":"expired"}""", 401)
        json("""{"error":"bad refresh token"}""", 401)

        val e = assertFailsWith<ApiException> { api.fetchUnreadSummary() }

        assertEquals("Session expired", e.message)
        assertEquals(401, e.code)
        assertEquals("/api/unread-summary", server.takeRequest().path)
        assertEquals("/api/refresh", server.takeRequest().path)
        assertNull(server.takeRequest(0, TimeUnit.MILLISECONDS), "no replay after a rejected refresh")
        // A failed refresh leaves the stored access token unchanged.
        assertEquals("a1", SessionStore.accessToken())
    }

    @Test
    fun parseRulesForUnreadSearchAndUploadErrors() = runBlocking {
        json("""{"unreadByContact":{"12":3,"x":1,"7":0}}""")
        // The non-numeric key "x" is dropped, while a zero count is kept.
        assertEquals(mapOf(12 to 3, 7 to 0), api.fetchUnreadSummary())

        json("""{"users":[{"id":5,"yahooId":"eve"},{"yahooId":"ghost"},{"id":0,"yahooId":"zero"}]}""")
        // A missing id or id 0 drops the user, displayName falls back to yahooId, and the query is
        // trimmed before sending.
        assertEquals(listOf("eve"), api.searchUsers(" ev ").map { it.displayName })
        // Skips the unread-summary request from above.
        server.takeRequest()
        assertEquals("/api/users/search?q=ev", server.takeRequest().path)

        val file = File.createTempFile("upload", ".txt").apply { writeText("hello"); deleteOnExit() }
        json("""{"error":"File too large"}""", 413)
        val e = assertFailsWith<ApiException> { api.uploadChatFile("text/plain", file) }
        assertEquals("File too large", e.message)
        assertEquals(413, e.code)
        val upload = server.takeRequest()
        assertEquals("/api/chat/upload", upload.path)
        assertEquals("Bearer a1", upload.getHeader("Authorization"))
    }

    companion object {
        private val server = MockWebServer()

        @JvmStatic
        @BeforeAll
        fun startServer() {
            server.start()
            // The trailing slash is trimmed so API paths such as "/api/contacts" join without a
            // double slash.
            System.setProperty("yoyo.baseUrl", server.url("/").toString().trimEnd('/'))
        }

        @JvmStatic
        @AfterAll
        fun stopServer() = server.shutdown()
    }
}
