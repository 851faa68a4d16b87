/*
 * Turns stored media references into loadable URLs and compares them. resolve normalizes the path,
 * keeps links to other hosts as they are, prefixes own-server paths with Config.BASE_URL and adds
 * the session token only for /uploads/ paths. sameMedia and cacheKey drop the query, so a changing
 * token doesn't make one file look like two; currentDeviceId reads the did claim from a JWT
 * payload.
 */
package com.vallaria.messenger.desktop

import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Base64
import org.json.JSONObject

object MediaUrl {
    fun resolve(pathOrUrl: String?, token: String? = SessionStore.accessToken()): String? {
        // Null, blank, "default" and emoji: stickers have no URL, so they give null.
        if (pathOrUrl.isNullOrBlank() || pathOrUrl == "default") return null
        val trimmed = pathOrUrl.trim()
        if (trimmed.startsWith("emoji:", ignoreCase = true)) return null
        var raw = normalizeMediaPath(trimmed)
        val base = Config.BASE_URL.trimEnd('/')
        if (raw.startsWith("http://", ignoreCase = true) || raw.startsWith("https://", ignoreCase = true)) {
            try {
                val u = URI(raw)
                val b = URI(base)
                // A link to another host, or one that can't be parsed, is returned unchanged and
                // gets no token.
                if (u.host == null || b.host == null || !u.host.equals(b.host, ignoreCase = true)) return raw
                // A link to the own server: from here on only its path is used.
                raw = normalizeMediaPath(u.path ?: return raw)
            } catch (_: Exception) {
                return raw
            }
        }
        val full =
            if (!raw.startsWith("http://", ignoreCase = true) && !raw.startsWith("https://", ignoreCase = true)) {
                val path = if (raw.startsWith("/")) raw else "/$raw"
                "$base$path"
            } else {
                raw
            }
        // Any existing query is dropped, so an old token is replaced rather than doubled.
        val url = full.substringBefore('?')
        val uploadPath =
            try {
                URI(url).path ?: url
            } catch (_: Exception) {
                url.removePrefix(base).ifBlank { url }
            }
        // For example, stickers/a.png becomes BASE_URL/uploads/stickers/a.png?token=..., while
        // /avatars/a.png stays without a token.
        val needsToken = uploadPath.startsWith("/uploads/")
        if (!needsToken || token.isNullOrBlank()) return url
        // The token is URL-encoded so characters such as + or / survive in the query.
        return "$url?token=${URLEncoder.encode(token, StandardCharsets.UTF_8)}"
    }

    /** Turns paths such as bye-hi.png into /uploads/stickers/... */
    fun normalizeMediaPath(raw: String): String {
        var p = raw.trim()
        if (p.isEmpty()) return p
        if (p.startsWith("emoji:", ignoreCase = true)) return p
        if (p.startsWith("http://", true) || p.startsWith("https://", true)) return p
        // Only a matching pair of surrounding quotes is removed.
        if ((p.startsWith("\"") && p.endsWith("\"")) || (p.startsWith("'") && p.endsWith("'"))) {
            p = p.substring(1, p.length - 1).trim()
        }
        if (!p.startsWith("/")) {
            p =
                when {
                    p.startsWith("uploads/") || p.startsWith("stickers/") || p.startsWith("avatars/") -> "/$p"
                    // A bare file name such as a.png is taken as a sticker and becomes
                    // /uploads/stickers/a.png.
                    p.contains('.') && !p.contains('/') ->
                        "/uploads/stickers/$p"
                    else -> "/$p"
                }
        }
        // This also lets /stickers/a.png and /uploads/stickers/a.png lead to one path.
        if (p.startsWith("/stickers/") && !p.startsWith("/uploads/")) {
            return "/uploads$p"
        }
        return p
    }

    private fun sameMediaKey(u: String): String {
        val n = normalizeMediaPath(u.trim())
        val path =
            try {
                if (n.startsWith("http")) URI(n).path ?: n else n
            } catch (_: Exception) {
                n
            }
        // Lowercasing and removing /uploads gives /uploads/avatars/A.png and
        // /avatars/a.png?token=t the same key.
        return path.substringBefore('?').substringBefore('#')
            .lowercase()
            .removePrefix("/uploads")
    }

    /** Compares avatars / media, ignoring /uploads and ?token= */
    fun sameMedia(a: String?, b: String?): Boolean {
        if (a.isNullOrBlank() || b.isNullOrBlank()) return false
        if (a == b) return true
        return sameMediaKey(a) == sameMediaKey(b)
    }

    /** Key for the image cache (without the JWT in the query). */
    fun cacheKey(url: String?): String? {
        if (url.isNullOrBlank()) return null
        val cleaned = url.substringBefore('?').substringBefore('#')
        return cleaned.ifBlank { null }
    }

    fun isEmojiSticker(url: String?): Boolean = url?.trim()?.startsWith("emoji:", ignoreCase = true) == true

    fun emojiFromStickerUrl(url: String?): String? {
        if (!isEmojiSticker(url)) return null
        // Only the exact prefixes emoji: and EMOJI: are removed; an empty remainder gives null.
        return url!!.trim().removePrefix("emoji:").removePrefix("EMOJI:").trim().ifBlank { null }
    }

    fun currentDeviceId(token: String?): Int? {
        if (token.isNullOrBlank()) return null
        return try {
            val parts = token.split('.')
            if (parts.size < 2) return null
            val payload = parts[1].let {
                // Base64url payloads come unpadded; a length of 10 gets two = to reach 12.
                val padded = it + "=".repeat((4 - it.length % 4) % 4)
                Base64.getUrlDecoder().decode(padded)
            }
            val json = String(payload, StandardCharsets.UTF_8)
            // A missing, zero or negative did, or any parse error, gives null.
            JSONObject(json).optInt("did", 0).takeIf { it > 0 }
        } catch (_: Exception) {
            null
        }
    }
}
