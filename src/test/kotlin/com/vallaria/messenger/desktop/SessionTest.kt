/*
 * Exercises the desktop controller's session lifecycle against a stub server whose access and
 * link-session lifetimes are shortened through its environment. Each test starts from cleared
 * local state with a controller that is freshly linked and started, and each test ends with a
 * sign-out. Sign-out is detected through the onSignedOut flag. One helper then checks that the
 * session store, navigation screen, current user and socket auth flag all agree. The tests cover
 * startup data, a silent refresh after the token expires, forced sign-out when the device is
 * revoked, and an unapproved link that expires.
 */
package com.vallaria.messenger.desktop

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Jobs 2, 3 and 17: linking by QR, staying signed in across token expiry, signing out. */
class SessionTest {
    companion object {
        private lateinit var server: StubServer

        @JvmStatic
        @BeforeAll
        fun up() {
            // These values go into the node process's environment; the refresh test sleeps 2_300
            // ms twice so that its access token lapses.
            server = StubServer(mapOf("ACCESS_TTL" to "2", "LINK_TTL" to "2"))
            // Must run before any DesktopController exists, because Config is read only once per
            // JVM.
            server.useForThisJvm()
        }

        @JvmStatic
        @AfterAll
        fun down() = server.close()
    }

    private lateinit var c: DesktopController
    private val signedOut = AtomicBoolean(false)

    @BeforeEach
    fun link() {
        // Cleared before construction so that the new controller cannot pick up a session or keys
        // left by the previous test.
        resetLocalState()
        c = DesktopController()
        // Set before linking so that no sign-out event can be missed.
        c.onSignedOut = { signedOut.set(true) }
        c.linkAndStart("alice")
    }

    /**
     * Runs after every test, including the ones that have already signed out.
     */
    @AfterEach
    fun close() = c.signOut()

    private fun assertSignedOut() {
        // Sign-out completes asynchronously, so the test waits for the callback before it checks
        // the state it should have cleared.
        eventually("sign-out") { signedOut.get() }
        assertFalse(SessionStore.hasSession())
        assertEquals(AppScreen.Linking, AppNav().screen)
        assertEquals(null, SessionStore.accessToken())
        assertEquals(null, c.user.value)
        assertFalse(c.socket.authenticated.value)
    }

    @Test
    fun `a linked desktop starts with its user, contacts and an authenticated socket`() {
        assertTrue(SessionStore.hasSession())
        assertEquals(AppScreen.Messenger, AppNav().screen)
        assertEquals("alice", c.user.value?.yahooId)
        assertTrue(c.socket.authenticated.value)
        // Contacts are grouped as a map of lists and flattened here; takeIf yields null until
        // there are exactly three, which keeps eventually polling.
        val names = eventually("contacts") { c.socket.contacts.value.values.flatten().map { it.yahooId }.takeIf { it.size == 3 } }
        assertEquals(setOf("bob", "carol", "dave"), names.toSet())
        eventually("rooms") { c.socket.rooms.value.map { it.id }.containsAll(listOf(1, 2)) }
    }

    @Test
    fun `an expired access token is refreshed without signing out`() {
        val stale = SessionStore.accessToken()!!
        Thread.sleep(2_300)
        // The socket signs in again with the expired token, as after a dropped connection.
        c.socket.connect(stale)
        eventually("refreshed token") { SessionStore.accessToken() != stale }
        eventually("socket signed in again") { c.socket.authenticated.value }
        // The second sleep lets the refreshed token lapse as well, so loadDevices has to refresh
        // over REST.
        Thread.sleep(2_300)
        c.loadDevices().let { runBlocking { it.join() } }
        assertEquals(null, c.actionError.value)
        assertTrue(c.devices.value.isNotEmpty())
        assertFalse(signedOut.get())
        assertTrue(SessionStore.hasSession())
    }

    @Test
    fun `a refresh rejected after the device was revoked elsewhere signs out`() {
        val did = MediaUrl.currentDeviceId(SessionStore.accessToken())!!
        // The socket is dropped before the revoke so that the reconnect authenticates with a token
        // whose device no longer exists.
        c.socket.rawSocket()!!.disconnect()
        eventually("socket down") { !c.socket.connected.value }
        // The revoke uses a separately linked device's token for the same user.
        server.call("DELETE", "/api/devices/$did", server.linkRaw("alice"))
        c.socket.rawSocket()!!.connect()
        assertSignedOut()
    }

    @Test
    fun `revoking this device from the device list signs it out`() {
        c.loadDevices().let { runBlocking { it.join() } }
        val did = MediaUrl.currentDeviceId(SessionStore.accessToken())
        val mine = c.devices.value.single { it.id == did }
        assertTrue(c.devices.value.size >= 2, "the phone and this desktop")
        c.revokeDevice(mine)
        assertSignedOut()
    }

    @Test
    fun `a link session that is never approved expires and linking fails`() {
        val d = DesktopController()
        // A new controller whose link is never approved; linkDevice must give up with an "expired"
        // ApiException within the 10 s timeout.
        val e = assertFailsWith<ApiException> { runBlocking { withTimeout(10_000) { d.linkDevice(pollMs = 200) } } }
        assertTrue("expired" in e.message.orEmpty(), e.message)
    }
}
