/*
 * Produces query-string URLs for the embedded mail, profile and group-call pages, filling user
 * fields from the stored session, plus a JavaScript snippet that writes the session into
 * localStorage. All URLs pass through buildUrl, which percent-encodes each key and value, and the
 * snippet's try/catch logs storage errors in the page console.
 */
package com.vallaria.messenger.desktop

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

/** Builds URLs for the embedded web pages and a script that hands the desktop session to them. */
object WebAuthBridge {

    fun mailUrl(): String {
        val user = SessionStore.loadUser()
        // Without a stored user, yahooId and userId are sent as empty values rather than omitted.
        val yahooId = user?.yahooId ?: ""
        val uid = user?.id?.toString() ?: ""
        return buildUrl(
            "/mail.html",
            mapOf(
                "embedded" to "1",
                "v" to "ym-desktop-mail-20260811",
                "yahooId" to yahooId,
                "userId" to uid,
            )
        )
    }

    fun profileUrl(): String =
        buildUrl("/profile.html", mapOf("v" to "ym-profile-noback-20260810a"))

    fun groupCallUrl(
        roomId: Int?,
        roomName: String?,
        callType: String,
        host: Boolean = false,
        callId: String? = null,
        autoJoin: Boolean = false,
        direct: Boolean = false,
    ): String {
        val user = SessionStore.loadUser()
        val userId = user?.id?.toString() ?: ""
        // A blank callType becomes audio; the linked map keeps insertion order, so userId and
        // callType always lead the query.
        val params = linkedMapOf<String, String>("userId" to userId, "callType" to (callType.ifBlank { "audio" }))
        // Optional parameters appear only for a positive roomId, non-blank strings and true flags,
        // which are sent as 1.
        if (roomId != null && roomId > 0) params["roomId"] = roomId.toString()
        if (!roomName.isNullOrBlank()) params["roomName"] = roomName
        if (host) params["host"] = "1"
        if (!callId.isNullOrBlank()) params["callId"] = callId
        if (autoJoin) params["autoJoin"] = "1"
        if (direct) params["direct"] = "1"
        return buildUrl("/group-call.html", params)
    }

    /**
     * Script that stores the signed-in user and tokens in the page's localStorage.
     * Returns null when there is no user or no access token.
     */
    fun authInjectionScript(): String? {
        val user = SessionStore.loadUser() ?: return null
        // A blank access token counts as missing, so no script is produced.
        val access = SessionStore.accessToken()?.takeIf { it.isNotBlank() } ?: return null
        val refresh = SessionStore.refreshToken()
        val userJson = JSONObject().apply {
            put("id", user.id)
            put("yahooId", user.yahooId)
            put("displayName", user.displayName)
            put("status", user.status ?: "available")
            if (user.statusMessage != null) put("statusMessage", user.statusMessage)
            if (user.avatar != null) put("avatar", user.avatar)
            if (user.avatarUrl != null) put("avatarUrl", user.avatarUrl)
        }.toString()

        val sb = StringBuilder()
        sb.append("try{")
        // JSONObject.quote yields a double-quoted, escaped string literal, so the user JSON and
        // tokens are inserted as data.
        sb.append("localStorage.setItem('yoyo_user',").append(JSONObject.quote(userJson)).append(");")
        sb.append("localStorage.setItem('yoyo_access_token',").append(JSONObject.quote(access)).append(");")
        // A null or blank refresh token writes nothing, leaving any refresh value already stored
        // untouched.
        if (!refresh.isNullOrBlank()) {
            sb.append("localStorage.setItem('yoyo_refresh_token',").append(JSONObject.quote(refresh)).append(");")
        }
        sb.append("}catch(e){console.error('desktop auth inject',e);}")
        return sb.toString()
    }

    private fun buildUrl(path: String, params: Map<String, String>): String {
        // Trailing slashes are trimmed so that a base ending in "/" plus "/mail.html" gives a
        // single slash.
        val base = Config.BASE_URL.trimEnd('/')
        val q = params.entries.joinToString("&") { (k, v) ->
            "${URLEncoder.encode(k, StandardCharsets.UTF_8)}=${URLEncoder.encode(v, StandardCharsets.UTF_8)}"
        }
        return "$base$path?$q"
    }
}
