/*
 * Searches users by a trimmed, URL-encoded query, accepts several response shapes, and returns the
 * entries that parse.
 */
package com.vallaria.messenger.desktop

import java.net.URLEncoder
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun ApiClient.searchUsersBody(query: String): List<YoyoUser> {
    val q = URLEncoder.encode(query.trim(), Charsets.UTF_8)
    val raw = requestRaw("GET", "/api/users/search?q=$q", null, auth = true)
    // The endpoint may answer with a bare array or an object wrapping it.
    val arr = raw.trim().let { s ->
        if (s.startsWith("[")) JSONArray(s)
        else {
            val obj = JSONObject(s)
            // Looks for the list under "users", then "results", then "data"; if none is present,
            // the result is an empty list.
            obj.optJSONArray("users") ?: obj.optJSONArray("results") ?: obj.optJSONArray("data") ?: JSONArray()
        }
    }
    return (0 until arr.length()).mapNotNull { i ->
        val item = arr.optJSONObject(i) ?: return@mapNotNull null
        // Items that are not objects, and items that make parseUser throw, are dropped without
        // failing the search.
        runCatching { parseUser(item) }.getOrNull()
    }
}
