package com.vallaria.messenger.desktop

import kotlin.math.max

/**
 * Distributes room keys to members, shares room keys with sibling devices, and updates the room key
 * cache. Members used here but declared elsewhere in the class:
 *
 * val enabled: Boolean
 * suspend fun ensureRoomKey(roomId: Int, memberIds: List<Int>, force: Boolean, version: Int? = null): ByteArray?
 * private suspend fun publishRoomWraps(roomId: Int, roomKeyRaw: ByteArray, memberIds: List<Int>, keyVersion: Int): ApiClient.RoomE2eePutResult
 */
class E2eeManager(private val api: ApiClient) {
    private val roomKeyCache = mutableMapOf<Int, ByteArray>()
    private val roomKeyVersion = mutableMapOf<Int, Int>()
    private val roomPendingVersion = mutableMapOf<Int, Int>()
    private val knownRoomIds = LinkedHashSet<Int>()
    private val lock = Any()

    @Volatile
    private var myUserId: Int = 0

    suspend fun distributeRoomKeyToMembers(roomId: Int, memberIds: List<Int> = emptyList()) {
        if (!enabled || roomId <= 0) return
        val cached = synchronized(lock) {
            // Copy under the lock so wraps are published from a snapshot outside it. A missing
            // version counts as 1.
            roomKeyCache[roomId]?.copyOf() to (roomKeyVersion[roomId] ?: 1)
        }
        val raw = cached.first
        if (raw != null) {
            val members = memberIds.filter { it > 0 }.distinct()
            if (members.isNotEmpty()) {
                // Publish failures are swallowed. The cached key stays as it was.
                runCatching { publishRoomWraps(roomId, raw, members, cached.second) }
            } else {
                runCatching {
                    // With no members given, the server's list of members lacking a wrap and its
                    // key version are used instead of the cached version.
                    val state = api.fetchRoomE2ee(roomId)
                    if (state.missingMemberIds.isNotEmpty()) {
                        publishRoomWraps(roomId, raw, state.missingMemberIds, state.keyVersion)
                    }
                }
            }
            return
        }
        // No cached key, so a new one is forced for these members.
        ensureRoomKey(roomId, memberIds, force = true)
    }

    /** Drops the cached key for the room and records the pending key version. */
    fun handleRoomRekey(roomId: Int, keyVersion: Int) {
        if (roomId <= 0) return
        invalidateRoom(roomId)
        synchronized(lock) {
            // Versions of 0 or below are stored as 1.
            roomPendingVersion[roomId] = max(1, keyVersion)
        }
    }

    /** Push cached/generated room keys to other devices of the current user. */
    suspend fun shareRoomKeysWithSiblingDevices(
        roomIds: List<Int> = emptyList(),
        memberIdsByRoom: Map<Int, List<Int>> = emptyMap(),
    ): Int {
        if (!enabled || myUserId <= 0) return 0
        // An empty or all-invalid list falls back to every room cached so far.
        val ids = roomIds.filter { it > 0 }.distinct().ifEmpty {
            synchronized(lock) { knownRoomIds.toList() }
        }
        var shared = 0
        for (roomId in ids) {
            try {
                val raw = synchronized(lock) { roomKeyCache[roomId]?.copyOf() }
                    ?: ensureRoomKey(roomId, memberIdsByRoom[roomId].orEmpty(), force = true)
                    ?: continue
                val ver = synchronized(lock) { roomKeyVersion[roomId] ?: 1 }
                // Own id goes first so sibling devices receive a wrap. Duplicates are dropped.
                val members = (listOf(myUserId) + (memberIdsByRoom[roomId] ?: emptyList())).distinct()
                val put = publishRoomWraps(roomId, raw, members, ver)
                shared += put.saved
            } catch (_: Exception) {
            }
        }
        return shared
    }

    fun invalidateRoom(roomId: Int) {
        synchronized(lock) {
            roomKeyCache.remove(roomId)
            // knownRoomIds keeps the room, so sibling sharing still visits it.
            roomKeyVersion.remove(roomId)
        }
    }

    private fun cacheRoomKey(roomId: Int, raw: ByteArray, version: Int) {
        synchronized(lock) {
            roomKeyCache[roomId] = raw
            roomKeyVersion[roomId] = max(1, version)
            // A cached key settles any pending rekey version.
            roomPendingVersion.remove(roomId)
            knownRoomIds.add(roomId)
        }
    }
}
