/*
 * Keeps one user's chat messages and unsent outgoing messages as two JSON array files in a
 * per-user folder. Each public method is synchronized on the instance and reads the whole file,
 * then filters or edits the rows in memory. Methods that change data write the whole array back
 * through a temporary file and a move. Plain reads treat bad data as empty. Writes read strictly,
 * so an I/O error stops the write instead of overwriting the stored rows.
 */
package com.vallaria.messenger.desktop

import java.io.IOException
import java.nio.charset.CharacterCodingException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import org.json.JSONArray
import org.json.JSONObject

class LocalMessageStore(private val userId: Int) {
    /**
     * Falls back to the home directory when LOCALAPPDATA is unset. The folders are created in the
     * constructor, so a failure there throws from the constructor.
     */
    private val dir: Path = Path.of(
        System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home"),
        "yoyo-messenger-desktop",
        "localdb",
        userId.toString(),
    ).also { Files.createDirectories(it) }
    private val messagesFile = dir.resolve("messages.json")
    private val pendingFile = dir.resolve("pending.json")

    @Synchronized fun messagesFor(peerId: Int): List<ChatMessage> =
        readArray(messagesFile).mapNotNull { item ->
            val obj = item as? JSONObject ?: return@mapNotNull null
            // optInt gives 0 for a missing peerId, so such rows match only peerId 0.
            if (obj.optInt("peerId") != peerId) return@mapNotNull null
            parseMessage(obj)
        }.sortedBy { it.id }

    @Synchronized fun upsert(peerId: Int, messages: List<ChatMessage>) {
        // Returning early skips a pointless rewrite of the file.
        if (messages.isEmpty()) return
        val rows = readArray(messagesFile, strict = true).filterIsInstance<JSONObject>().toMutableList()
        // Ids of 0 or less are skipped. Each kept message replaces any stored row with the same
        // id, even one filed under another peer, and is appended at the end. A later duplicate in
        // the input therefore wins.
        for (message in messages.filter { it.id > 0 }) {
            rows.removeAll { it.optInt("id") == message.id }
            rows += messageJson(peerId, message)
        }
        writeArray(messagesFile, rows)
    }

    @Synchronized fun pending(): List<DesktopPendingMessage> =
        readArray(pendingFile).mapNotNull { item ->
            val obj = item as? JSONObject ?: return@mapNotNull null
            val id = obj.optString("clientMessageId")
            // Rows without a clientMessageId are dropped. A missing peerId or createdAt reads as
            // 0.
            if (id.isBlank()) null else DesktopPendingMessage(id, obj.optInt("peerId"), obj.optString("body"), obj.optLong("createdAt"))
        }

    @Synchronized fun addPending(message: DesktopPendingMessage) {
        val rows = readArray(pendingFile, strict = true).filterIsInstance<JSONObject>().toMutableList()
        // Removing first turns a repeated clientMessageId into a replace rather than a duplicate.
        rows.removeAll { it.optString("clientMessageId") == message.clientMessageId }
        rows += JSONObject().put("clientMessageId", message.clientMessageId).put("peerId", message.peerId).put("body", message.body).put("createdAt", message.createdAt)
        writeArray(pendingFile, rows)
    }

    @Synchronized fun removePending(clientMessageId: String) {
        // An unknown id still rewrites the file, and any row that is not an object is dropped.
        val rows = readArray(pendingFile, strict = true).filterIsInstance<JSONObject>().filterNot { it.optString("clientMessageId") == clientMessageId }
        writeArray(pendingFile, rows)
    }

    /**
     * A missing or unparsable file reads as empty, and the next write then replaces it. For a write
     * ([strict]) any other read error is thrown, so that the write cannot replace the stored rows.
     */
    private fun readArray(path: Path, strict: Boolean = false): List<Any> = runCatching {
        if (!Files.exists(path)) return emptyList()
        // CharacterCodingException is an IOException but counts as unparsable here. JSONException
        // is not an IOException, so both give an empty list even in strict mode.
        val array = JSONArray(Files.readString(path))
        (0 until array.length()).map { array.get(it) }
    }.getOrElse { if (strict && it is IOException && it !is CharacterCodingException) throw it else emptyList() }

    private fun writeArray(path: Path, rows: List<JSONObject>) {
        // The temporary file sits beside the target, so the move stays on one file system.
        val temp = path.resolveSibling("${path.fileName}.tmp")
        Files.writeString(temp, JSONArray(rows).toString())
        try {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: Throwable) {
            // Plain replace when an atomic move is not possible
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun messageJson(peerId: Int, msg: ChatMessage): JSONObject = JSONObject()
        .put("peerId", peerId).put("id", msg.id).put("fromId", msg.fromId).put("toId", msg.toId)
        .put("body", msg.body).put("type", msg.type).put("fromName", msg.fromName)
        .put("createdAt", msg.createdAt).put("clientMessageId", msg.clientMessageId)

    /**
     * Blank type becomes "text". Blank optional fields become null, matching put, which leaves out
     * null values.
     */
    private fun parseMessage(o: JSONObject): ChatMessage = ChatMessage(
        id = o.optInt("id"),
        fromId = o.optInt("fromId"),
        toId = o.optInt("toId"),
        body = o.optString("body"),
        type = o.optString("type").ifBlank { "text" },
        fromName = o.optString("fromName").takeIf { it.isNotBlank() },
        createdAt = o.optString("createdAt").takeIf { it.isNotBlank() },
        clientMessageId = o.optString("clientMessageId").takeIf { it.isNotBlank() },
    )
}
