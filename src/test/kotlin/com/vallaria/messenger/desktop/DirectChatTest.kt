/*
 * Tests direct messaging between the local controller and a peer JVM: encrypted text, sending
 * while offline, contact search and add, and presence. The class shares one AliceAndBob setup, so
 * effects carry across tests, such as the chat with contact 2 staying open. The server's copy is
 * read through the contacts API with the stored access token, and the peer's view through its text
 * commands.
 */
package com.vallaria.messenger.desktop

import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Jobs 5, 11 and the DM half of 20: alice here, bob in a peer JVM. */
class DirectChatTest {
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

    /** What the server keeps as the last message between alice and bob. */
    private fun storedBody(): String = server.call("GET", "/api/contacts", SessionStore.accessToken())
        .getJSONObject("contacts").getJSONArray("Friends").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        .single { it.getInt("id") == 2 }.getJSONObject("lastMessage").getString("body")

    @Test
    fun `an encrypted text reaches the peer as plaintext while the server keeps only the envelope`() {
        // Encryption must be on for the envelope checks below to mean anything.
        assertTrue(c.e2ee.enabled)
        c.openChat(c.contact(2))
        // Sending shows an optimistic entry with a negative id at once; the server copy replaces
        // it later.
        c.sendText(2, "Hello Bob, sealed")
        assertTrue(c.socket.messages.value.any { it.id < 0 && it.body == "Hello Bob, sealed" }, "shown at once")
        // The peer replies with the type of the DM it received carrying this text.
        assertEquals("text", bob.cmd("dm 1 Hello Bob, sealed"))
        // The server keeps only the YOYOE1: envelope, never the plaintext; the stored body is the
        // failure message.
        assertTrue(storedBody().startsWith("YOYOE1:"), storedBody())
        // Exactly one entry holds the text, and its id is positive: the optimistic entry was
        // replaced, not duplicated.
        eventually("optimistic entry replaced") {
            c.socket.messages.value.filter { it.body == "Hello Bob, sealed" }.singleOrNull()?.let { it.id > 0 }
        }
        bob.cmd("send 1 Hi Alice, sealed too")
        eventually("reply shown") { c.socket.messages.value.any { it.fromId == 2 && it.body == "Hi Alice, sealed too" } }
        // The contact's list preview shows the decrypted reply.
        assertEquals("Hi Alice, sealed too", c.contact(2).listPreview)
        assertTrue(storedBody().startsWith("YOYOE1:"))
    }

    @Test
    fun `a text written while the socket is down is sent once it signs in again`() {
        c.openChat(c.contact(2))
        // Drops the raw socket without signing out, so the controller sees itself as
        // unauthenticated.
        c.socket.rawSocket()!!.disconnect()
        eventually("socket down") { !c.socket.authenticated.value }
        val before = storedBody()
        c.sendText(2, "written offline")
        // Gives a text sent by mistake time to reach the server before the stored body is
        // compared.
        Thread.sleep(300)
        assertEquals(before, storedBody(), "nothing sent while signed out")
        // Reconnecting signs in again and sends the queued text, which the peer then receives.
        c.socket.rawSocket()!!.connect()
        assertEquals("text", bob.cmd("dm 1 written offline"))
        eventually("optimistic entry replaced") {
            c.socket.messages.value.filter { it.body == "written offline" }.singleOrNull()?.let { it.id > 0 }
        }
    }

    @Test
    fun `a contact found by search and added shows in the list`() {
        // Contact 4 is removed first so the add below is a real change; join waits for the removal
        // request to finish.
        runBlocking { c.removeContact(c.contact(4)).join() }
        eventually("dave removed") { c.socket.contacts.value.values.flatten().none { it.id == 4 } }
        runBlocking { c.search("dav").join() }
        // The prefix search returns only the single matching user.
        assertEquals(listOf("dave"), c.searchResults.value.map { it.yahooId })
        // The add reports success through a toast, not a return value.
        c.socket.addContact("dave", "Dave from work", "Work")
        eventually("contact added toast") { c.socket.toast.value == "Contact added" }
        assertEquals("Dave from work", c.contact(4).displayName)
        // An unknown user produces an error toast that names it.
        c.socket.addContact("nobody")
        eventually("contact error toast") { c.socket.toast.value?.contains("nobody") }
    }

    @Test
    fun `a status set here shows as presence at the peer`() {
        // With an empty message, the peer shows the status name as presence.
        c.setStatus("busy", "")
        assertEquals("Busy", bob.cmd("presence 1 Busy"))
        c.setStatus("away", "Back at two")
        assertEquals("Back at two", bob.cmd("presence 1 Back at two"))
        // The status is also saved in the stored user.
        assertEquals("away", SessionStore.loadUser()?.status)
    }
}
