package com.vallaria.messenger.desktop

import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.LinkedHashSet
import java.util.prefs.Preferences
import org.json.JSONArray
import org.json.JSONObject

class E2eeManager(
    internal val api: ApiClient,
    private val prefs: Preferences,
    private val lock: Any,
    @Volatile private var myUserId: Int,
    @Volatile private var myDeviceId: String,
) {
    private suspend fun publishRoomWraps(
        roomId: Int,
        roomKeyRaw: ByteArray,
        memberIds: List<Int>,
        keyVersion: Int,
    ): ApiClient.RoomE2eePutResult {
        val wraps = JSONArray()
        val wrappedUsers = LinkedHashSet<Int>()
        for (memberId in memberIds.distinct()) {
            if (memberId <= 0) continue
            // Any failure for one member, whether fetching the peer or building JSON, drops only
            // that member.
            try {
                val peer = fetchPeer(memberId, forceRefresh = true)
                // Peers without registered devices fall back to their legacy single public key.
                val devices: List<DevicePub> = if (peer.devices.isEmpty()) {
                    val pk = peer.publicKeyB64
                    if (pk != null) listOf(DevicePub("legacy", pk)) else emptyList()
                } else {
                    peer.devices
                }
                val deviceWraps = JSONArray()
                for (device in devices) {
                    // A device whose key cannot be wrapped is skipped without affecting the
                    // member's other devices.
                    runCatching {
                        val wrap = wrapKeyWithInfo(roomKeyRaw, device.publicKeyB64, "yoyo-room-wrap-v1")
                        deviceWraps.put(
                            JSONObject()
                                .put("d", device.deviceId)
                                .put("eph", wrap.getString("eph"))
                                .put("iv", wrap.getString("iv"))
                                .put("ct", wrap.getString("ct")),
                        )
                    }
                }
                // A member with no usable wrap is left out rather than sent an empty array.
                if (deviceWraps.length() == 0) continue
                // A single device gets a flat wrap object; several devices get an array of per-device wraps.
                val wrappedKey = if (deviceWraps.length() == 1) {
                    val only = deviceWraps.getJSONObject(0)
                    JSONObject()
                        .put("v", 1)
                        .put("eph", only.getString("eph"))
                        .put("iv", only.getString("iv"))
                        .put("ct", only.getString("ct"))
                        .toString()
                } else {
                    deviceWraps.toString()
                }
                wraps.put(
                    JSONObject()
                        .put("userId", memberId)
                        .put("wrappedKey", wrappedKey),
                )
                wrappedUsers.add(memberId)
            } catch (_: Exception) {
            }
        }
        // When the member loop left no wrap for the current user, one is built from the locally
        // stored public key so the publisher can still open the room key; a failure here is
        // ignored.
        if (myUserId > 0 && !wrappedUsers.contains(myUserId)) {
            val selfPublic = synchronized(lock) { prefs.get("pub_raw_b64", null) }
            if (!selfPublic.isNullOrBlank()) {
                runCatching {
                    wraps.put(
                        JSONObject()
                            .put("userId", myUserId)
                            .put(
                                "wrappedKey",
                                wrapKeyWithInfo(roomKeyRaw, selfPublic, "yoyo-room-wrap-v1")
                                    .put("v", 1)
                                    .toString(),
                            ),
                    )
                }
            }
        }
        // With nothing to publish, a local result is returned and the server is not called.
        if (wraps.length() == 0) {
            return ApiClient.RoomE2eePutResult(0, "no wraps")
        }
        return api.putRoomE2eeWraps(roomId, keyVersion, wraps)
    }

    private fun unwrapRoomKey(wrappedKeyJson: String): ByteArray {
        val single = runCatching { JSONObject(wrappedKeyJson) }.getOrNull()
        // A flat object with "eph" is the single-wrap form. Anything else must parse as the
        // per-device array, and JSONArray throws if it does not.
        if (single != null && single.has("eph")) {
            return unwrapKeyWithInfo(single, "yoyo-room-wrap-v1")
        }
        val wraps = JSONArray(wrappedKeyJson)
        val mine = myDeviceId.ifBlank { loadOrCreateDeviceId() }
        // Try this device's wrap first, then the rest.
        val ordered = ArrayList<JSONObject>()
        for (i in 0 until wraps.length()) {
            val wrap = wraps.optJSONObject(i) ?: continue
            val d = wrap.optString("d")
            if (d == mine) ordered.add(0, wrap) else ordered.add(wrap)
        }
        var last: Exception? = null
        for (wrap in ordered) {
            try {
                return unwrapKeyWithInfo(wrap, "yoyo-room-wrap-v1")
            } catch (e: Exception) {
                last = e
            }
        }
        // Rethrows the last unwrap failure; an empty array, or one with no objects, ends in
        // IllegalStateException instead.
        throw last ?: IllegalStateException("room unwrap failed")
    }

    /** DM şifrələnmiş media — peer açarı ilə decrypt edilir və lokal keşdə fayl kimi saxlanılır. */
    suspend fun resolveDmMedia(meta: E2eeMediaMeta, peerUserId: Int): ResolvedMediaAccess? {
        // Unencrypted or iv-less media is served by URL without downloading; an unresolved URL
        // falls back to the raw one.
        if (!meta.enc || meta.iv.isNullOrBlank()) {
            val url = MediaUrl.resolve(meta.url) ?: meta.url
            return ResolvedMediaAccess(browserUrl = url, mime = meta.mime, decrypted = false)
        }
        // A fetch or decrypt failure, like a null result, returns null.
        val plain = try {
            val cipherBytes = api.fetchMediaBytes(meta.url)
            decryptDmMediaBytes(cipherBytes, meta.iv, peerUserId, meta.wraps)
        } catch (_: Exception) {
            null
        } ?: return null

        val ext = guessExtension(meta.name, meta.mime, meta.voice)
        // The cache name hashes url, iv, name and mime joined by "|", so the same media reuses one
        // file.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("${meta.url}|${meta.iv}|${meta.name}|${meta.mime}".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val dir = SessionStore.mediaCacheDir().resolve("e2ee")
        Files.createDirectories(dir)
        val out = dir.resolve("$digest$ext")
        // An existing file is rewritten only when its size differs from the decrypted bytes.
        if (!Files.exists(out) || Files.size(out) != plain.size.toLong()) {
            Files.write(
                out,
                plain,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE,
            )
        }
        return ResolvedMediaAccess(
            browserUrl = out.toUri().toString(),
            downloadFile = out.toFile(),
            mime = meta.mime,
            decrypted = true,
        )
    }
}
