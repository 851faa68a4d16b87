/*
 * Turns raw chat message records into short bilingual text for chat lists and message bubbles.
 * previewFor builds a list preview from a type, a body and an optional stored preview.
 * displayLabel builds the in-bubble label from a ChatMessage and hands call records to
 * formatCallLogLabel, which words the outcome relative to the viewer's user id. Both paths share
 * tolerant org.json parsers that catch parse failures and fall back to null, an empty list or the
 * raw text instead of throwing. The looksLike checks guess the kind of an untyped body so raw JSON
 * is not shown as text, and since the object holds no state, calls may come in any order.
 */
package com.vallaria.messenger.desktop

import org.json.JSONArray
import org.json.JSONObject

object MessageFormatting {
    /**
     * Bilingual labels shared by previewFor and displayLabel; the emoji and both language halves
     * are part of the shown text.
     */
    const val STICKER_PREVIEW = "🎨 Sticker / ستيكر"
    const val CALL_PREVIEW = "📞 Call / مكالمة"
    const val PHOTO_PREVIEW = "📷 Photo / صورة"
    const val FILE_PREVIEW = "📎 File / ملف"
    const val VOICE_PREVIEW = "🎤 Voice message / رسالة صوتية"
    const val LOCATION_PREVIEW = "📍 Location / موقع"
    const val DELETED_PREVIEW = "تم حذف هذه الرسالة / This message was deleted"

    fun previewFor(
        type: String?,
        body: String?,
        existingPreview: String? = null,
    ): String {
        // A null type becomes an empty string and falls to the else branch, while surrounding
        // spaces and case are dropped, so " Sticker " matches "sticker".
        val safeType = type.orEmpty().trim().lowercase()
        val existing = existingPreview.orEmpty().trim()
        // A declared type decides first: sticker-like JSON in the body or stored preview decides
        // only for type "sticker" and for unlisted types.
        if (safeType == "sticker" ||
            (!isSpecialType(safeType) && (looksLikeStickerJson(body) || looksLikeStickerJson(existing)))
        ) {
            return STICKER_PREVIEW
        }

        // These branches cover the same thirteen types that isSpecialType lists, so sticker-like
        // JSON never overrides a listed type.
        return when (safeType) {
            "deleted" -> DELETED_PREVIEW
            "location" -> LOCATION_PREVIEW
            "voice", "audio" -> VOICE_PREVIEW
            "calllog", "call_log" -> CALL_PREVIEW
            "call" -> CALL_PREVIEW
            "buzz" -> body?.ifBlank { "Buzz!" } ?: "Buzz!"
            "image" -> PHOTO_PREVIEW
            "file" -> {
                // Video is tested before image; a blank or non-JSON body, or one without a url,
                // gives null meta and so FILE_PREVIEW.
                val meta = parseFileBody(body)
                when {
                    meta?.isVideo == true -> "🎬 Video / فيديو"
                    meta?.isImage == true -> PHOTO_PREVIEW
                    else -> FILE_PREVIEW
                }
            }
            "contact" -> "👤 Contact / جهة اتصال"
            "album" -> {
                // Only entries with a url are counted, so zero or one valid item shows the photo
                // label; three valid items give "📷 Album (3) / ألبوم".
                val count = parseAlbumItems(body).size
                if (count > 1) "📷 Album ($count) / ألبوم" else PHOTO_PREVIEW
            }
            else -> {
                // A stored preview wins unless it looks like a raw JSON payload, and it is capped
                // at 80 characters.
                if (existing.isNotBlank() && !looksLikeRawPayload(existing)) {
                    existing.take(80)
                } else {
                    when {
                        looksLikeStickerJson(body) -> STICKER_PREVIEW
                        looksLikeFileJson(body) -> {
                            val meta = parseFileBody(body)
                            when {
                                meta?.isVideo == true -> "🎬 Video / فيديو"
                                meta?.isImage == true -> PHOTO_PREVIEW
                                else -> FILE_PREVIEW
                            }
                        }
                        // The encrypted-body test runs after the JSON tests; failing all of them,
                        // the trimmed body is cut to 80 characters, falling back to the stored
                        // preview when the body is blank.
                        body.orEmpty().trim().startsWith(E2eeManager.PREFIX) ->
                            E2eeManager.LOCKED
                        else -> body.orEmpty().trim().take(80).ifBlank { existing.take(80) }
                    }
                }
            }
        }
    }

    /**
     * No stored preview is passed, so unlisted types always derive their text from the body.
     */
    fun previewFor(msg: ChatMessage): String =
        previewFor(msg.type, msg.body)

    /**
     * Unlike previewFor, the type is not trimmed, file labels use the stored file name, nothing is
     * capped at 80 characters and unlisted types return the body as is.
     */
    fun displayLabel(msg: ChatMessage, myUserId: Int): String {
        if (msg.type.equals("deleted", ignoreCase = true)) {
            return DELETED_PREVIEW
        }

        return when (msg.type.lowercase()) {
            "location" -> LOCATION_PREVIEW
            "sticker" -> stickerDisplayLabel(msg.body)
            "call_log", "call", "calllog" -> formatCallLogLabel(msg, myUserId)
            "image" -> PHOTO_PREVIEW
            "file" -> {
                val meta = parseFileBody(msg.body)
                when {
                    // The name is used when present: {"url":"/f.mp4","name":"clip.mp4"} gives "🎬
                    // clip.mp4" once FileMeta reports it as video.
                    meta?.isVideo == true -> "🎬 ${meta.name ?: "Video"}"
                    meta?.isImage == true -> PHOTO_PREVIEW
                    else -> "📎 ${meta?.name ?: "File"}"
                }
            }
            "contact" -> "👤 Contact"
            "album" -> {
                val count = parseAlbumItems(msg.body).size
                if (count > 1) "📷 Album ($count)" else PHOTO_PREVIEW
            }
            "voice", "audio" -> VOICE_PREVIEW
            "buzz" -> msg.body.ifBlank { "Buzz!" }
            else -> when {
                looksLikeStickerJson(msg.body) -> stickerDisplayLabel(msg.body)
                looksLikeFileJson(msg.body) -> {
                    val meta = parseFileBody(msg.body)
                    "📎 ${meta?.name ?: "File"}"
                }
                else -> msg.body
            }
        }
    }

    /**
     * The outcome is lowercased, and who acted (byUserId compared with myUserId) picks between the
     * caller's and the receiver's wording; an empty or unparsable body uses a default CallLogMeta.
     */
    fun formatCallLogLabel(msg: ChatMessage, myUserId: Int): String {
        val meta = parseCallLog(msg.body) ?: CallLogMeta()
        val isVideo = meta.isVideo
        val kindAr = if (isVideo) "فيديو" else "صوتية"
        val kindEn = if (isVideo) "video" else "voice"
        val kindEnCap = if (isVideo) "Video" else "Voice"
        val duration = meta.durationSec

        return when (meta.outcome.lowercase()) {
            "answered" -> {
                // The duration is shown only when positive and is added to both halves: 125
                // seconds gives " · 2:05".
                val dur = if (duration > 0) " · ${formatDuration(duration)}" else ""
                "مكالمة $kindAr$dur / $kindEnCap call$dur"
            }
            "cancelled" -> {
                // A null byUserId never equals myUserId, so an unknown actor reads as a missed
                // call.
                val byMe = meta.byUserId == myUserId
                if (byMe) {
                    "ألغيت مكالمة $kindAr / Cancelled $kindEn call"
                } else {
                    "مكالمة $kindAr فائتة / Missed $kindEn call"
                }
            }
            "declined" -> {
                val byMe = meta.byUserId == myUserId
                if (byMe) {
                    "رفضت مكالمة $kindAr / Declined $kindEn call"
                } else {
                    "مكالمة $kindAr مرفوضة / $kindEnCap call declined"
                }
            }
            else -> {
                // Outcomes outside the three listed, such as "missed", read "No answer" to the
                // user who placed the call and "Missed" to everyone else.
                val byMe = meta.byUserId == myUserId
                if (byMe) "لا يوجد رد / No answer"
                else "مكالمة $kindAr فائتة / Missed $kindEn call"
            }
        }
    }

    /**
     * A missing or unparsable call body gives the voice icon.
     */
    fun callLogIcon(msg: ChatMessage): String =
        if (parseCallLog(msg.body)?.isVideo == true) "📹" else "📞"

    /**
     * Only emoji stickers show their own text, so {"url":"emoji:😀"} gives "😀"; image stickers and
     * an empty emoji give the generic label.
     */
    fun stickerDisplayLabel(body: String): String {
        val url = parseStickerUrl(body) ?: return STICKER_PREVIEW
        return when {
            url.startsWith("emoji:") -> url.removePrefix("emoji:").trim()
                .ifBlank { STICKER_PREVIEW }
            else -> STICKER_PREVIEW
        }
    }

    /**
     * The first non-blank value among the keys, in the listed order, wins. A JSON object with none
     * of them returns the whole trimmed text, and non-JSON text such as "emoji:😀" is returned
     * trimmed.
     */
    fun parseStickerUrl(body: String?): String? {
        if (body.isNullOrBlank()) return null
        val trimmed = body.trim()
        return try {
            val obj = JSONObject(trimmed)
            sequenceOf("url", "src", "path", "image", "imageUrl", "file")
                .map { key -> obj.optString(key).trim() }
                .firstOrNull { it.isNotBlank() }
                ?: trimmed
        } catch (_: Exception) {
            trimmed.takeIf { it.isNotBlank() }
        }
    }

    /**
     * Each field has a fallback chain: callType, then type, then "voice"; outcome, then status,
     * then "missed". A blank value also takes the default.
     */
    fun parseCallLog(body: String?): CallLogMeta? {
        if (body.isNullOrBlank()) return null
        return try {
            val obj = JSONObject(body)
            CallLogMeta(
                callType = obj.optString("callType", obj.optString("type", "voice")).ifBlank { "voice" },
                outcome = obj.optString("outcome", obj.optString("status", "missed")).ifBlank { "missed" },
                durationSec = when {
                    obj.has("durationSec") -> obj.optInt("durationSec")
                    obj.has("duration") -> obj.optInt("duration")
                    // Milliseconds are truncated to whole seconds: 125900 gives 125.
                    obj.has("durationMs") -> (obj.optLong("durationMs") / 1000).toInt()
                    else -> 0
                },
                byUserId = when {
                    // byUserId is preferred over fromUserId, and a JSON null counts as absent.
                    obj.has("byUserId") && !obj.isNull("byUserId") -> obj.optInt("byUserId")
                    obj.has("fromUserId") && !obj.isNull("fromUserId") -> obj.optInt("fromUserId")
                    else -> null
                },
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A bare URL or absolute path becomes a FileMeta holding only that url with size 0; a JSON
     * body without a non-blank url gives null.
     */
    fun parseFileBody(body: String?): FileMeta? {
        if (body.isNullOrBlank()) return null
        val trimmed = body.trim()
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://") || trimmed.startsWith("/")) {
            return FileMeta(
                url = trimmed,
                name = null,
                mime = null,
                size = 0,
            )
        }
        return try {
            val obj = JSONObject(trimmed)
            val url = obj.optString("url").takeIf { it.isNotBlank() } ?: return null
            FileMeta(
                url = url,
                name = obj.optString("name").takeIf { it.isNotBlank() },
                mime = obj.optString("mime").takeIf { it.isNotBlank() },
                size = obj.optLong("size", 0L),
            )
        } catch (_: Exception) {
            null
        }
    }

    fun parseLocation(body: String?): LocationMeta? {
        if (body.isNullOrBlank()) return null
        return try {
            // Latitude is read from lat or latitude and longitude from lng, lon or longitude, in
            // that order; a missing key returns null.
            val obj = JSONObject(body)
            val lat = when {
                obj.has("lat") -> obj.optDouble("lat")
                obj.has("latitude") -> obj.optDouble("latitude")
                else -> return null
            }
            val lng = when {
                obj.has("lng") -> obj.optDouble("lng")
                obj.has("lon") -> obj.optDouble("lon")
                obj.has("longitude") -> obj.optDouble("longitude")
                else -> return null
            }
            // optDouble yields NaN for non-numeric values, so this rejects them along with
            // infinities.
            if (!lat.isFinite() || !lng.isFinite()) return null
            LocationMeta(
                lat = lat,
                lng = lng,
                label = obj.optString("label").takeIf { it.isNotBlank() },
            )
        } catch (_: Exception) {
            null
        }
    }

    fun parseAlbumItems(body: String?): List<AlbumItem> {
        if (body.isNullOrBlank()) return emptyList()
        return try {
            // The body may be a bare array or an object whose "items" key holds an array; anything
            // else gives an empty list.
            val root = if (body.trim().startsWith("[")) JSONArray(body) else JSONObject(body)
            val items = when (root) {
                is JSONArray -> root
                is JSONObject -> root.optJSONArray("items") ?: return emptyList()
                else -> return emptyList()
            }
            (0 until items.length()).mapNotNull { index ->
                val child = items.optJSONObject(index) ?: return@mapNotNull null
                // Entries that are not objects or lack a url are skipped, and v is kept only when
                // positive.
                val url = child.optString("url").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                AlbumItem(
                    url = url,
                    name = child.optString("name").takeIf { it.isNotBlank() },
                    mime = child.optString("mime").takeIf { it.isNotBlank() },
                    size = child.optLong("size", 0L),
                    enc = child.optBoolean("enc", false),
                    iv = child.optString("iv").takeIf { it.isNotBlank() },
                    v = child.optInt("v", 0).takeIf { it > 0 },
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Only JSON objects qualify, and the found value must differ from the text itself:
     * {"text":"hi"} makes parseStickerUrl return the whole text, so it is rejected.
     * {"src":"cat.webp"} passes through the short dotted token rule, while "a b.png" fails for its
     * space.
     */
    fun looksLikeStickerJson(text: String?): Boolean {
        val t = text.orEmpty().trim()
        if (!t.startsWith("{")) return false
        return try {
            val url = parseStickerUrl(t).orEmpty().trim()
            // The whole JSON text comes back when no sticker key holds a value: that is no URL.
            url.isNotBlank() && url != t && (
                url.startsWith("emoji:") ||
                    url.startsWith("/uploads/") ||
                    url.startsWith("uploads/") ||
                    url.startsWith("/stickers/") ||
                    url.startsWith("stickers/") ||
                    url.startsWith("http://") ||
                    url.startsWith("https://") ||
                    (url.contains('.') && !url.contains(' ') && url.length < 260)
                )
        } catch (_: Exception) {
            false
        }
    }

    fun looksLikeFileJson(text: String?): Boolean {
        val t = text.orEmpty().trim()
        // A cheap substring test comes before any parsing.
        if (!(t.startsWith("{") && t.contains("\"url\""))) return false
        // The sticker check wins, so an object whose url passes looksLikeStickerJson is never
        // reported as file JSON.
        if (looksLikeStickerJson(t)) return false
        return try {
            JSONObject(t).optString("url").isNotBlank()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Only substrings are checked, without parsing, so a stored preview that begins with "{" and
     * names url, callType or items is treated as a payload.
     */
    fun looksLikeRawPayload(text: String): Boolean {
        val t = text.trim()
        return t.startsWith("{") &&
            (t.contains("\"url\"") || t.contains("\"callType\"") || t.contains("\"items\""))
    }

    fun formatDuration(sec: Int): String {
        // Negative input is clamped to 0; 65 gives "1:05" and 3600 gives "60:00", since hours are
        // not split out.
        val safe = sec.coerceAtLeast(0)
        return "${safe / 60}:${(safe % 60).toString().padStart(2, '0')}"
    }

    fun isSpecialType(type: String?): Boolean {
        // The value is lowercased but not trimmed here, unlike in previewFor, which passes its
        // already trimmed type.
        val normalized = type.orEmpty().lowercase()
        return normalized in setOf(
            "call_log",
            "call",
            "calllog",
            "image",
            "sticker",
            "album",
            "file",
            "voice",
            "audio",
            "location",
            "contact",
            "buzz",
            "deleted",
        )
    }
}
