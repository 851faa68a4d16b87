/*
 * Runs room features against a StubServer with the local controller and a peer JVM, built directly
 * instead of through AliceAndBob. The server is put in use for this JVM and local state reset
 * before the peer and controller start; teardown signs out before closing the peer and server.
 * Tests share room 1 with its three members. sendToLobby opens the room if needed and waits until
 * all three members are known before sending. Group calls are started through the server API as
 * another member to test invites.
 */
package com.vallaria.messenger.desktop

import java.io.File
import java.net.URI
import java.nio.file.Files
import kotlin.random.Random
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Jobs 13 and 15 in the Lobby (alice, bob, carol): alice here, bob and carol in peer JVMs. */
class RoomTest {
    companion object {
        private lateinit var server: StubServer
        private lateinit var bob: Peer
        private lateinit var c: DesktopController

        @JvmStatic
        @BeforeAll
        fun up() {
            // Has to come before any client is built, so every client targets this server.
            server = StubServer()
            server.useForThisJvm()
            // Resets local state before the controller starts, so data from earlier runs cannot
            // leak in.
            resetLocalState()
            bob = Peer(server, "bob")
            c = DesktopController()
            c.linkAndStart("alice")
        }

        @JvmStatic
        @AfterAll
        fun down() {
            // Signs out first so the controller stops using the server before it closes.
            c.signOut()
            bob.close()
            server.close()
        }
    }

    private fun sendToLobby(text: String) {
        val lobby = c.room(1)
        // Opens room 1 only when it is not already selected.
        if (c.selectedRoom.value?.id != 1) c.openRoom(lobby)
        eventually("members") { c.socket.roomMemberIds(1).size == 3 }
        // join waits for the send to finish, so actionError reflects this send.
        runBlocking { c.sendRoomText(text).join() }
        assertEquals(null, c.actionError.value)
        // The user's own message appears in the room list as decrypted text.
        eventually("own room message") { c.socket.roomMessages.value.any { it.fromId == 1 && it.body == text } }
    }

    @Test
    fun `an encrypted room message is read by another member`() {
        sendToLobby("Hello Lobby, sealed")
        // The peer reads the decrypted text.
        assertEquals("ok", bob.cmd("room 1 Hello Lobby, sealed"))
        val state = server.call("GET", "/api/rooms/1/e2ee", SessionStore.accessToken())
        // The server holds a key version of at least 1 and a wrapped key for the room.
        assertTrue(state.getInt("keyVersion") >= 1 && !state.isNull("wrappedKey"), state.toString())
    }

    @Test
    fun `a member who gets a key after the room key exists reads the room`() {
        sendToLobby("Before Carol came")
        // Her key comes from a member, on room_e2ee_needs_wraps or on a history-share retry, whichever is first.
        Peer(server, "carol").use { carol -> assertEquals("ok", carol.cmd("room 1 Before Carol came")) }
    }

    @Test
    fun `a group call started in a room reaches a member with a join address`() {
        // A raw token for the peer's account lets the test act as that member through the server
        // API.
        val host = server.linkRaw("bob")
        // Starts a video call in room 1 as that member.
        val call = server.call("POST", "/api/group-calls", host, JSONObject().put("roomId", 1).put("callType", "video")).getJSONObject("call")
        val invite = eventually("group call invite") { c.socket.groupInvite.value }
        assertEquals(call.getString("callId"), invite.callId)
        assertEquals(1, invite.roomId)
        assertEquals("video", invite.callType)
        eventually("room shows its call") { c.socket.roomGroupCalls.value[1]?.callId == invite.callId }
        // The join URL has to point at the server's group-call page and carry this call id and
        // auto-join.
        val url = WebAuthBridge.groupCallUrl(invite.roomId, "Lobby", invite.callType, callId = invite.callId, autoJoin = true)
        assertTrue(url.startsWith(server.url + "/group-call.html?") && "callId=${invite.callId}" in url && "autoJoin=1" in url, url)
        // The host's leave must end the call, and the controller has to clear both the invite and
        // the room's call entry.
        server.call("POST", "/api/group-calls/${invite.callId}/leave", host)
        eventually("call ended") { c.socket.groupInvite.value == null && c.socket.roomGroupCalls.value.isEmpty() }
    }

    @Test
    fun `several images sent to a room make one encrypted album that opens as a gallery`() {
        if (c.selectedRoom.value?.id != 1) c.openRoom(c.room(1))
        eventually("members") { c.socket.roomMemberIds(1).size == 3 }
        // Two random images, so each hash is distinct.
        val files = List(2) { Files.createTempFile("album", ".png").toFile().apply { writeBytes(Random.nextBytes(3000)) } }
        runBlocking { c.sendMedia(PendingMediaDraft(files, "Two shots")).join() }
        assertEquals(null, c.actionError.value)
        val album = eventually("album") { c.socket.roomMessages.value.lastOrNull { it.type == "album" } }
        // Exactly one album or image message: both images went out as a single album.
        assertEquals(1, c.socket.roomMessages.value.count { it.type == "album" || it.type == "image" })
        val gallery = runBlocking { c.galleryFor(album) }
        // Every gallery item was decrypted into a local file.
        assertTrue(gallery.all { it.encrypted && it.url.startsWith("file:") })
        // The decrypted bytes match the originals, in the same order.
        assertEquals(files.map { sha256(it.readBytes()) }, gallery.map { sha256(File(URI(it.url)).readBytes()) })
        // The caption arrives as a message body of its own.
        eventually("caption") { c.socket.roomMessages.value.any { it.body == "Two shots" } }
    }
}
