/*
 * Checks client rules that need no server: contact ordering built from chained comparators, how
 * SocketService merges sent, incoming and history messages into the open chat, how
 * LocalMessageStore keeps messages and pending sends on disk for one account, and how a contact's
 * preview falls back to presence. Each test builds its own objects; the store test first deletes
 * its on-disk directory.
 */
package com.vallaria.messenger.desktop

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class ContactsAndMessagesRulesTest {
    /**
     * Fills only the fields these rules read; cmid is the client message id that ties an
     * optimistic entry to its server copy.
     */
    private fun msg(id: Int, from: Int, to: Int, body: String, cmid: String? = null) =
        ChatMessage(id = id, fromId = from, toId = to, body = body, clientMessageId = cmid)

    @Test
    fun contactOrderPinnedThenNewestThenName() {
        val list = listOf(
            ContactBuddy(1, "a", "old", lastMessageAt = "2024-01-01T00:00:00Z"),
            ContactBuddy(2, "b", "zed", pinned = true, lastMessageAt = "2020-01-01T00:00:00Z"),
            ContactBuddy(3, "c", "Carl", lastMessageAt = "2024-05-01T00:00:00Z"),
            ContactBuddy(4, "d", "bea", lastMessageAt = "2024-05-01T00:00:00Z"),
            ContactBuddy(5, "e", "never"),
            ContactBuddy(6, "f", "new", lastMessageAt = "2024-06-01T00:00:00Z"),
            ContactBuddy(7, "g", "Ann", pinned = true, lastMessageAt = "2020-01-01T00:00:00Z"),
        )
        // Each comparator wraps the one before it, so pinned decides first, then the newest
        // lastMessageAt, then the name. Trace: 7 and 2 are pinned with equal dates, and Ann sorts
        // before zed. 6 is the newest. 4 and 3 share a date, and bea sorts before Carl, so names
        // compare ignoring case. 1 is older, and 5 has no date, so it comes last.
        val order = list.sortedWith(ThenByNameComparator(ThenByNewestMessageComparator(PinnedFirstComparator())))
        assertEquals(listOf(7, 2, 6, 4, 3, 1, 5), order.map { it.id })
    }

    @Test
    fun socketHandlersKeepTheOpenChatList() = runBlocking {
        val socket = SocketService()
        // The mapper acts as the decrypt step by stripping an enc: prefix, so the results show
        // which handlers passed messages through it.
        socket.mapDmMessages = { l -> l.map { it.copy(body = it.body.removePrefix("enc:")) } }
        // Only messages between the local user and contact 2 belong in the open chat.
        socket.activeContactId = 2
        socket._messages.value = listOf(msg(-1, 1, 2, "draft", "c1"), msg(-2, 1, 2, "other", "c2"))

        // Server id 10 replaces the optimistic -1 entry that shares client id c1, and it is placed
        // after -2.
        socket.handleSentMessage(msg(10, 1, 2, "enc:final", "c1"))
        assertEquals(listOf(-2 to "other", 10 to "final"), socket.messages.value.map { it.id to it.body })

        // This message comes from contact 3, not from the open chat, so it is left out; the next
        // one from contact 2 is appended.
        socket.handleIncomingMessage(msg(11, 3, 1, "enc:from carol"))
        socket.handleIncomingMessage(msg(12, 2, 1, "enc:from bob"))
        assertEquals(listOf(-2, 10, 12), socket.messages.value.map { it.id })
        assertEquals("from bob", socket.messages.value.last().body)

        socket._messages.value = listOf(msg(-2, 1, 2, "other", "c2"), msg(4, 2, 1, "gone"), msg(10, 1, 2, "stale"))
        // History for contact 2 rebuilds the list. The stale 10 is refreshed, and 4 is dropped
        // because it is not in the history. 13 is added, and the optimistic -2 is kept.
        socket.loadMessageHistory(listOf(msg(10, 1, 2, "enc:fresh"), msg(13, 2, 1, "enc:new")), 2)
        assertEquals(listOf(-2 to "other", 10 to "fresh", 13 to "new"), socket.messages.value.map { it.id to it.body })
    }

    @Test
    fun localStoreUpsertsByIdAndKeepsPendingByClientId() {
        // Deletes account 901's on-disk data, so earlier runs cannot change the result.
        File(System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home"), "yoyo-messenger-desktop/localdb/901").deleteRecursively()
        val store = LocalMessageStore(901)
        // Only positive ids are stored, so the 0 and -5 entries are dropped.
        store.upsert(2, listOf(msg(1, 1, 2, "a"), msg(0, 1, 2, "zero"), msg(-5, 1, 2, "optimistic"), msg(3, 2, 1, "c")))
        // The same id 1 overwrites the stored body instead of adding a second row.
        store.upsert(2, listOf(msg(1, 1, 2, "a2")))
        store.upsert(4, listOf(msg(7, 4, 1, "elsewhere")))
        assertEquals(listOf(1 to "a2", 3 to "c"), store.messagesFor(2).map { it.id to it.body })

        // A later addPending with an existing client id replaces that entry and moves it to the
        // end, after c2.
        store.addPending(DesktopPendingMessage("c1", 2, "first", 1L))
        store.addPending(DesktopPendingMessage("c2", 4, "second", 2L))
        store.addPending(DesktopPendingMessage("c1", 2, "edited", 3L))
        assertEquals(listOf(DesktopPendingMessage("c2", 4, "second", 2L), DesktopPendingMessage("c1", 2, "edited", 3L)), store.pending())
        store.removePending("c2")
        // A new store for 901 sees the removal, so pending entries are read back from disk.
        assertEquals(listOf("c1"), LocalMessageStore(901).pending().map { it.clientMessageId })
    }

    @Test
    fun listPreviewFallsBackToPresence() {
        // With no message body the preview shows the status in title case, so AWAY gives Away.
        assertEquals("Away", ContactBuddy(1, "a", "A", status = "AWAY").listPreview)
        // A blank body also falls back, and a status message is shown in place of the status name.
        assertEquals("brb", ContactBuddy(1, "a", "A", status = "busy", statusMessage = "brb", lastMessageBody = " ").listPreview)
        // An image message previews as the photo label, not as its upload path.
        assertEquals(MessageFormatting.PHOTO_PREVIEW, ContactBuddy(1, "a", "A", lastMessageType = "image", lastMessageBody = "/uploads/p.jpg").listPreview)
    }
}
