/*
 * Polls a device link session without auth and returns its status string.
 */
package com.vallaria.messenger.desktop

import java.net.URLEncoder
import kotlin.text.Charsets
import org.json.JSONObject

internal suspend fun ApiClient.pollLinkStatusBody(sessionId: String, browserToken: String): String {
    val path = "/api/devices/link-sessions/$sessionId?token=" +
        URLEncoder.encode(browserToken, Charsets.UTF_8)
    val data: JSONObject = requestJson("GET", path, null, auth = false)
    // A missing or blank status is reported as "pending".
    return data.optString("status").ifBlank { "pending" }
}
