/*
 * Shares one stub server and one linked controller across the whole class, both set up once in
 * BeforeAll. The second user's raw access token drives plain REST calls that the controller should
 * observe. Because the state is shared, these tests rely on each other's side effects staying
 * narrow. For example, the mail count assumes that no other test sends mail.
 */
package com.vallaria.messenger.desktop

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Jobs 16 and 18 for alice here; bob's side goes through the stand-in's REST as his phone would. */
class StoriesMailTest {
    companion object {
        private lateinit var server: StubServer
        private lateinit var bob: String
        private lateinit var c: DesktopController

        @JvmStatic
        @BeforeAll
        fun up() {
            server = StubServer()
            server.useForThisJvm()
            // This must come after useForThisJvm and before the controller is built.
            resetLocalState()
            bob = server.linkRaw("bob")
            c = DesktopController()
            c.linkAndStart("alice")
        }

        @JvmStatic
        @AfterAll
        fun down() {
            c.signOut()
            server.close()
        }
    }

    @Test
    fun `a posted text story reaches a contact's feed and viewing one marks it viewed`() {
        runBlocking { c.postTextStory("Out for a walk", "#336699").join() }
        assertEquals(null, c.actionError.value)
        // Feeds are grouped by user; id 1 is this controller's own account, as the lookup in the
        // second user's feeds below confirms.
        val mine = c.stories.value.single { it.user.id == 1 }.stories.single()
        assertEquals("Out for a walk" to "#336699", mine.body to mine.bgColor)
        val bobsFeeds = server.call("GET", "/api/stories", bob).getJSONArray("feeds")
        val seen = (0 until bobsFeeds.length()).map { bobsFeeds.getJSONObject(it) }.single { it.getJSONObject("user").getInt("id") == 1 }
        assertEquals("Out for a walk", seen.getJSONArray("stories").getJSONObject(0).getString("body"))

        // At this point the feed of user id 2 must hold exactly one story that has not been
        // viewed.
        val run = c.stories.value.single { it.user.id == 2 }.stories.single()
        assertFalse(run.viewed)
        runBlocking { c.viewStory(run).join() }
        assertTrue(c.stories.value.single { it.user.id == 2 }.stories.single().viewed)
        // hasUnviewed must follow the viewed flags of the individual stories, not just the one
        // returned by viewStory.
        assertFalse(c.stories.value.single { it.user.id == 2 }.hasUnviewed)
    }

    @Test
    fun `mail unread count starts from the server and follows new mail`() {
        eventually("mail flag") { c.socket.yoyoMailEnabled.value }
        // The starting count of 2 comes from the server alone, before this test sends anything.
        eventually("unread mail") { c.socket.mailUnread.value == 2 }
        server.call("POST", "/api/mail/messages", bob, JSONObject().put("to", "alice").put("subject", "Hi").put("body", "Lunch?"))
        // One message sent by the second user must raise the socket's unread count by exactly one.
        eventually("new mail") { c.socket.mailUnread.value == 3 }
    }
}
