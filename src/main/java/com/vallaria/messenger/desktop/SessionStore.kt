/*
 * Persists the signed-in session in the per-user Java Preferences store: the access and refresh
 * tokens as plain strings and the user profile as one JSON string. save writes all three,
 * updateTokens replaces the tokens, and clear removes them. hasSession counts a session only when
 * both tokens are non-blank and the stored user parses. Every write flushes at once. The object
 * also supplies the on-disk media cache directory.
 */
package com.vallaria.messenger.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.util.prefs.Preferences
import org.json.JSONObject

object SessionStore {
    private val prefs = Preferences.userRoot().node("com/vallaria/messenger/desktop")

    fun hasSession(): Boolean {
        val token = prefs.get("accessToken", null)
        // A stored user that fails to parse, such as one with no id, makes this false even when
        // both tokens are present.
        return !token.isNullOrBlank() && !prefs.get("refreshToken", null).isNullOrBlank() && loadUser() != null
    }

    fun save(session: AuthSession) {
        prefs.put("accessToken", session.accessToken)
        prefs.put("refreshToken", session.refreshToken)
        saveUser(session.user)
        prefs.flush()
    }

    fun updateTokens(accessToken: String, refreshToken: String?) {
        prefs.put("accessToken", accessToken)
        // A null or blank refresh token leaves the previously stored one in place instead of
        // erasing it.
        if (!refreshToken.isNullOrBlank()) {
            prefs.put("refreshToken", refreshToken)
        }
        prefs.flush()
    }

    /**
     * A blank stored value comes back as null, the same as an absent key.
     */
    fun accessToken(): String? = prefs.get("accessToken", null)?.takeIf { it.isNotBlank() }

    fun refreshToken(): String? = prefs.get("refreshToken", null)?.takeIf { it.isNotBlank() }

    fun saveUser(user: YoyoUser) {
        // With org.json, putting a null value removes the key, so null profile fields are left out
        // of the JSON.
        val json = JSONObject()
            .put("id", user.id)
            .put("yahooId", user.yahooId)
            .put("displayName", user.displayName)
            .put("status", user.status)
            .put("statusMessage", user.statusMessage)
            .put("avatar", user.avatar)
            .put("avatarUrl", user.avatarUrl)
        prefs.put("user", json.toString())
        prefs.flush()
    }

    fun loadUser(): YoyoUser? {
        val raw = prefs.get("user", null) ?: return null
        // A missing id makes getInt throw, and the catch turns that into null. Absent optional
        // fields read as empty strings and then become null.
        return try {
            val o = JSONObject(raw)
            YoyoUser(
                id = o.getInt("id"),
                yahooId = o.optString("yahooId"),
                displayName = o.optString("displayName"),
                status = o.optString("status").takeIf { it.isNotBlank() },
                statusMessage = o.optString("statusMessage").takeIf { it.isNotBlank() },
                avatar = o.optString("avatar").takeIf { it.isNotBlank() },
                avatarUrl = o.optString("avatarUrl").takeIf { it.isNotBlank() }
            )
        } catch (_: Exception) {
            null
        }
    }

    fun clear() {
        prefs.remove("accessToken")
        prefs.remove("refreshToken")
        prefs.remove("user")
        prefs.flush()
    }

    fun mediaCacheDir(): Path {
        // Uses the home directory when LOCALAPPDATA is unset.
        val base = (System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home"))
            .let { Path.of(it, "yoyo-messenger-desktop", "cache") }
        // Runs on every call. An existing directory is left as it is, and a failure to create one
        // throws.
        Files.createDirectories(base)
        return base
    }
}
