/*
 * Scans recent messages and gives the user's other devices a copy of each message key they lack.
 * It fetches up to four pages of candidates from the server and reads each message body in one of
 * three shapes: a DM envelope starting with PREFIX, a JSON body with an "items" array of
 * per-attachment wraps, or a JSON body with a top-level "w". For each shape it recovers the
 * message key with unwrapMsgKey, wraps it for every own device whose deviceId has no entry in the
 * wrap array, and adds the new wraps to a per-page update list. Each page's list is posted with
 * postE2eeDmWraps and counted.
 */
package com.vallaria.messenger.desktop

import org.json.JSONArray
import org.json.JSONObject

/**
 * Adds key wraps for the user's own devices that are missing on recent encrypted messages
 * and posts them to the server, page by page.
 *
 * Returns the number of messages updated, or 0 when there is nothing to share.
 */
internal suspend fun E2eeManager.shareHistoryWithSiblingDevices(): Int {
    // A non-positive user id returns 0 before any request is made.
    if (myUserId <= 0) return 0
    val self = fetchPeer(myUserId, true)
    // Sharing needs at least one other device besides this one, so one device or none returns 0
    // without scanning.
    if (self.devices.size < 2) return 0

    val maxPages = 4   // 200 messages × 4 pages = up to 800 scanned
    // Caps how many messages one post carries, and also decides paging: only a full batch of 50
    // leads to another fetch.
    val maxPerBatch = 50
    var totalShared = 0

    for (pageIdx in 0 until maxPages) {
        // Fetch a batch of recent candidate messages.
        val candidates = try {
            api.fetchE2eeHistoryShareCandidates(200)
        } catch (e: Exception) {
            // A failed fetch ends the scan, and the count from pages already posted is still
            // returned.
            break
        }
        if (candidates.isEmpty()) break

        val wrapUpdates = JSONArray()

        for (c in candidates) {
            // The cap counts messages, not wraps, so a message with several updated items still
            // takes one slot.
            if (wrapUpdates.length() >= maxPerBatch) break
            val body = c.body ?: continue
            try {
                if (body.startsWith(E2eeManager.PREFIX)) {
                    // DM envelope: add wraps for devices that lack one.
                    val raw = E2eeManager.base64UrlDecode(body.substring(E2eeManager.PREFIX.length))
                    val env = JSONObject(String(raw, Charsets.UTF_8))
                    // Envelopes with "t" equal to "r", or with version 2, are skipped; a missing
                    // "v" defaults to 1, so such envelopes are processed.
                    if (env.optString("t") == "r" || env.optInt("v", 1) == 2) continue
                    val existingWraps = env.optJSONArray("w") ?: continue
                    if (existingWraps.length() == 0) continue
                    // A null key, meaning the key could not be unwrapped, skips the message
                    // because there is nothing to re-wrap.
                    val msgKey = unwrapMsgKey(env) ?: continue
                    val newWraps = JSONArray()
                    for (d in self.devices) {
                        var already = false
                        // A device counts as covered when any wrap's "d" equals its deviceId;
                        // entries that are not objects give null and never match.
                        for (i in 0 until existingWraps.length()) {
                            val o = existingWraps.optJSONObject(i)
                            if (o?.optString("d") == d.deviceId) {
                                already = true
                                break
                            }
                        }
                        if (already) continue
                        try {
                            // getString throws if the wrap result lacks "eph", "iv" or "ct"; the
                            // catch below then drops only this device.
                            val w = wrapKeyForDevice(msgKey, d.publicKeyB64)
                            newWraps.put(
                                JSONObject()
                                    .put("d", d.deviceId)
                                    .put("eph", w.getString("eph"))
                                    .put("iv", w.getString("iv"))
                                    .put("ct", w.getString("ct"))
                            )
                        } catch (e: Exception) {
                            // Skip this device on wrapKeyForDevice failure; continue with others.
                        }
                    }
                    if (newWraps.length() > 0) {
                        wrapUpdates.put(JSONObject()
                            .put("messageId", c.id)
                            .put("wraps", newWraps))
                    }
                } else {
                    // Bodies without PREFIX must be JSON; a body that does not parse throws, and
                    // the outer catch skips the message.
                    val meta = JSONObject(body)
                    val items = meta.optJSONArray("items")
                    if (items != null) {
                        val itemWraps = JSONArray()
                        for (i in 0 until items.length()) {
                            val item = items.optJSONObject(i) ?: continue
                            // Only items marked "enc" that carry a "w" array are re-wrapped.
                            if (!item.optBoolean("enc") || !item.has("w")) continue
                            val wArr = item.optJSONArray("w") ?: continue
                            if (wArr.length() == 0) continue
                            // The item's wraps are put in a fresh object under "w", so
                            // unwrapMsgKey gets the same shape as a DM envelope.
                            val env = JSONObject().put("w", wArr)
                            val msgKey = unwrapMsgKey(env) ?: continue
                            val newWraps = JSONArray()
                            for (d in self.devices) {
                                var already = false
                                for (j in 0 until wArr.length()) {
                                    val o = wArr.optJSONObject(j)
                                    if (o?.optString("d") == d.deviceId) {
                                        already = true
                                        break
                                    }
                                }
                                if (already) continue
                                try {
                                    val w = wrapKeyForDevice(msgKey, d.publicKeyB64)
                                    newWraps.put(
                                        JSONObject()
                                            .put("d", d.deviceId)
                                            .put("eph", w.getString("eph"))
                                            .put("iv", w.getString("iv"))
                                            .put("ct", w.getString("ct"))
                                    )
                                } catch (e: Exception) {}
                            }
                            if (newWraps.length() > 0) {
                                // The index is the item's position in "items", counting skipped
                                // items; for example, the third item gets index 2 even when the
                                // first two were skipped.
                                itemWraps.put(JSONObject().put("index", i).put("wraps", newWraps))
                            }
                        }
                        if (itemWraps.length() > 0) {
                            wrapUpdates.put(JSONObject()
                                .put("messageId", c.id)
                                .put("itemWraps", itemWraps))
                        }
                    } else if (meta.optBoolean("enc") && meta.has("w")) {
                        // This is a single encrypted attachment with its wraps at the top level,
                        // handled like a DM envelope but posted under "wraps".
                        val wArr = meta.optJSONArray("w") ?: continue
                        if (wArr.length() == 0) continue
                        val env = JSONObject().put("w", wArr)
                        val msgKey = unwrapMsgKey(env) ?: continue
                        val newWraps = JSONArray()
                        for (d in self.devices) {
                            var already = false
                            for (j in 0 until wArr.length()) {
                                val o = wArr.optJSONObject(j)
                                if (o?.optString("d") == d.deviceId) {
                                    already = true
                                    break
                                }
                            }
                            if (already) continue
                            try {
                                val w = wrapKeyForDevice(msgKey, d.publicKeyB64)
                                newWraps.put(
                                    JSONObject()
                                        .put("d", d.deviceId)
                                        .put("eph", w.getString("eph"))
                                        .put("iv", w.getString("iv"))
                                        .put("ct", w.getString("ct"))
                                )
                            } catch (e: Exception) {}
                        }
                        if (newWraps.length() > 0) {
                            wrapUpdates.put(JSONObject()
                                .put("messageId", c.id)
                                .put("wraps", newWraps))
                        }
                    }
                }
            } catch (e: Exception) {
                // Any decoding, parsing or key error skips only this candidate; the rest of the
                // page continues.
                continue
            }
        }

        // A page that yields no updates ends the scan without posting.
        if (wrapUpdates.length() == 0) break

        try {
            api.postE2eeDmWraps(wrapUpdates)
        } catch (e: Exception) {
            // A failed post drops this page's updates, which are neither counted nor retried.
            break
        }

        totalShared += wrapUpdates.length()
        // For example, 30 updates is fewer than 50 and ends the scan, while exactly 50 fetches
        // another page, for at most 4 × 50 = 200 messages updated.
        if (wrapUpdates.length() < maxPerBatch) break
    }

    return totalShared
}
