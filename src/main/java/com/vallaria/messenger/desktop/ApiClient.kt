/*
 * Wraps the messenger server's HTTP API for the desktop client on one shared OkHttp client. Most
 * calls go through requestJson or requestArray into requestRaw, which builds the URL from
 * Config.BASE_URL and adds the SessionStore bearer token when auth is set. On a 401 it refreshes
 * the session once and replays the request. Public suspend functions switch to Dispatchers.IO
 * because execute() blocks the thread. The parse helpers turn loose JSON into model objects,
 * mapping blank strings to null and dropping entries without a positive id. Uploads and media
 * fetches build their own requests and never refresh the token.
 */
package com.vallaria.messenger.desktop

import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends the file as the multipart part "file" to /api/chat/upload and throws a 401 ApiException
 * before any network call when no access token is stored. The argument order differs from the
 * member uploadChatFile, so only a call that passes the mime hint first (or null) resolves here. A
 * call with the File first goes to the member, which posts to another path. Missing response
 * fields fall back to local values: originalName to file.name, size to file.length(), kind to
 * "file".
 */
suspend fun ApiClient.uploadChatFile(mimeHint: String?, file: File): UploadResult = withContext(Dispatchers.IO) {
    val token = SessionStore.accessToken() ?: throw ApiException("Not signed in", 401)
    // toMediaType throws IllegalArgumentException for a malformed hint; with no hint the type is
    // guessed from the file extension.
    val mime = (mimeHint ?: guessMime(file.name)).toMediaType()
    val body = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("file", file.name, file.asRequestBody(mime))
        .build()
    val req = Request.Builder()
        .url("${Config.BASE_URL.trimEnd('/')}/api/chat/upload")
        .header("User-Agent", Config.USER_AGENT)
        .header("Authorization", "Bearer $token")
        .post(body)
        .build()
    http.newCall(req).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        // The body is parsed before the status is checked, so any non-JSON body fails here, even
        // on success. An empty 500 gives "Upload failed (500)"; otherwise the message is the first
        // 200 characters of the text.
        val data = try {
            JSONObject(text)
        } catch (_: Exception) {
            throw ApiException(
                if (text.isBlank()) "Upload failed (${resp.code})" else text.take(200),
                resp.code
            )
        }
        if (!resp.isSuccessful) {
            // A JSON error body gives its "error" field as the message, and the HTTP code is kept
            // on the exception.
            val msg = data.optString("error").ifBlank { "Upload failed (${resp.code})" }
            throw ApiException(msg, resp.code)
        }
        // getString throws JSONException, not ApiException, when a successful response lacks
        // "url".
        UploadResult(
            url = data.getString("url"),
            filename = data.optString("filename").takeIf { it.isNotBlank() },
            originalName = data.optString("originalName").ifBlank { file.name },
            size = data.optLong("size", file.length()),
            mime = data.optString("mime").ifBlank { mimeHint },
            kind = data.optString("kind").ifBlank { "file" }
        )
    }
}

class ApiClient {
  /**
   * Shared by every request and by the upload extension, which is why it is internal. A connect
   * gives up after 30 s, and each socket read or write may wait up to 120 s.
   */
  internal val http =
    OkHttpClient.Builder()
      .connectTimeout(30, TimeUnit.SECONDS)
      .readTimeout(120, TimeUnit.SECONDS)
      .writeTimeout(120, TimeUnit.SECONDS)
      .build()

  /**
   * Content type for every JSON body that requestRaw sends.
   */
  private val jsonMedia = "application/json; charset=utf-8".toMediaType()

  /**
   * Turns a server path into an absolute URL and passes http(s) URLs through unchanged. Null or
   * blank gives null. "uploads/a.png" and "/uploads/a.png" both become BASE_URL +
   * "/uploads/a.png", and a trailing slash on BASE_URL is trimmed so none is doubled. The prefix
   * check is case-sensitive.
   */
  fun mediaUrl(path: String?): String? {
    if (path.isNullOrBlank()) return null
    return if (path.startsWith("http://") || path.startsWith("https://")) path
    else "${Config.BASE_URL.trimEnd('/')}${if (path.startsWith("/")) path else "/$path"}"
  }

  /**
   * Downloads the whole body into memory. A blank argument makes mediaUrl return null, so the raw
   * string is used as the URL.
   */
  suspend fun fetchMediaBytes(pathOrUrl: String): ByteArray = withContext(Dispatchers.IO) {
    val url = mediaUrl(pathOrUrl) ?: pathOrUrl
    val builder =
      Request.Builder()
        .url(url)
        .header("User-Agent", Config.USER_AGENT)
        .header("Accept", "*/*")
    // The bearer token is attached only when the target has the same origin as BASE_URL, so media
    // on other hosts is fetched without credentials. A 401 here is not refreshed; it becomes an
    // ApiException carrying the code.
    if (isApiOrigin(url)) {
      SessionStore.accessToken()?.takeIf { it.isNotBlank() }?.let {
        builder.header("Authorization", "Bearer $it")
      }
    }
    http.newCall(builder.build()).execute().use { resp ->
      if (!resp.isSuccessful) throw ApiException("Media fetch failed (${resp.code})", resp.code)
      resp.body?.bytes() ?: throw ApiException("Empty media response", resp.code)
    }
  }

  /**
   * Posts to /api/messages/upload and attaches a token only if one is stored, so it does not fail
   * early when signed out. Error bodies are ignored: the message holds only the status code.
   */
  suspend fun uploadChatFile(file: File, mimeHint: String? = null): UploadResult =
    withContext(Dispatchers.IO) {
      val mime = mimeHint ?: guessMime(file.name)
      val body =
        MultipartBody.Builder()
          .setType(MultipartBody.FORM)
          .addFormDataPart(
            "file",
            file.name,
            file.asRequestBody(mime.toMediaType())
          )
          .build()
      val req =
        Request.Builder()
          .url(Config.BASE_URL.trimEnd('/') + "/api/messages/upload")
          .post(body)
          .header("User-Agent", Config.USER_AGENT)
      SessionStore.accessToken()?.let { req.header("Authorization", "Bearer $it") }
      http.newCall(req.build()).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
          throw ApiException("Upload failed (${resp.code})", resp.code)
        }
        // A blank successful body yields an empty object, so url comes back as "" instead of
        // failing. A non-blank body that isn't JSON throws JSONException from here.
        val data = if (text.isBlank()) JSONObject() else JSONObject(text)
        // The URL comes from the nested "attachment" object, while "mime" is read from the top
        // level and falls back to the hinted or guessed type.
        UploadResult(
          url = (data.optJSONObject("attachment") ?: JSONObject()).optString("url"),
          mime = data.optString("mime").ifBlank { mime }
        )
      }
    }

  /**
   * Same request and response handling as the member file upload, but the part is built from an
   * in-memory array, and the given mime is used with no guessing.
   */
  suspend fun uploadChatBytes(
    bytes: ByteArray,
    filename: String,
    mime: String = "application/octet-stream"
  ): UploadResult = withContext(Dispatchers.IO) {
    val body =
      MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart(
          "file",
          filename,
          bytes.toRequestBody(mime.toMediaType())
        )
        .build()
    val req =
      Request.Builder()
        .url(Config.BASE_URL.trimEnd('/') + "/api/messages/upload")
        .post(body)
        .header("User-Agent", Config.USER_AGENT)
    SessionStore.accessToken()?.let { req.header("Authorization", "Bearer $it") }
    http.newCall(req.build()).execute().use { resp ->
      val text = resp.body?.string().orEmpty()
      if (!resp.isSuccessful) throw ApiException("Upload failed (${resp.code})", resp.code)
      val data = if (text.isBlank()) JSONObject() else JSONObject(text)
      UploadResult(
        url = (data.optJSONObject("attachment") ?: JSONObject()).optString("url"),
        mime = data.optString("mime").ifBlank { mime }
      )
    }
  }

  private fun isApiOrigin(url: String): Boolean {
    val target = url.toHttpUrlOrNull() ?: return false
    val base = Config.BASE_URL.trimEnd('/').toHttpUrlOrNull() ?: return false
    return target.scheme == base.scheme &&
      target.host.equals(base.host, ignoreCase = true) &&
      target.port == base.port
  }

  /**
   * Chooses a type from the lowercased final extension only: "Photo.JPG" gives image/jpeg, while
   * "a.tar.gz" or a name with no extension gives application/octet-stream.
   */
  internal fun guessMime(name: String): String {
    val n = name.lowercase()
    return when {
      n.endsWith(".png") -> "image/png"
      n.endsWith(".jpg") || n.endsWith(".jpeg") -> "image/jpeg"
      n.endsWith(".gif") -> "image/gif"
      n.endsWith(".webp") -> "image/webp"
      n.endsWith(".mp4") -> "video/mp4"
      n.endsWith(".mov") -> "video/quicktime"
      n.endsWith(".webm") -> "video/webm"
      n.endsWith(".mp3") -> "audio/mpeg"
      n.endsWith(".ogg") -> "audio/ogg"
      n.endsWith(".wav") -> "audio/wav"
      n.endsWith(".pdf") -> "application/pdf"
      else -> "application/octet-stream"
    }
  }

  /**
   * Starts device linking without auth. getString throws JSONException if sessionId or
   * browserToken is missing, and blank optional fields become null. The id and token returned here
   * are what pollLinkStatus and exchangeLinkSession take.
   */
  suspend fun createLinkSession(): LinkSession = withContext(Dispatchers.IO) {
    val data = requestJson("POST", "/api/devices/link-sessions", JSONObject(), auth = false)
    LinkSession(
      sessionId = data.getString("sessionId"),
      browserToken = data.getString("browserToken"),
      qrDataUrl = data.optString("qrDataUrl").ifBlank { null },
      qrPayload = data.optString("qrPayload").ifBlank { null },
      clientName = data.optString("clientName").ifBlank { null },
      expiresAt = data.optString("expiresAt").ifBlank { null }
    )
  }

  suspend fun pollLinkStatus(sessionId: String, browserToken: String): String =
    withContext(Dispatchers.IO) {
      // URLEncoder applies form encoding, so a space becomes "+" in the query string.
      val encodedSession = URLEncoder.encode(sessionId, "UTF-8")
      val encodedToken = URLEncoder.encode(browserToken, "UTF-8")
      val data =
        requestJson(
          "GET",
          "/api/devices/link-sessions/$encodedSession/status?browserToken=$encodedToken",
          null,
          auth = false
        )
      // The fallback applies only when "status" is absent or JSON null; a present empty string is
      // returned as "".
      data.optString("status", "pending")
    }

  /**
   * Turns a linked session into tokens without auth. The result is only returned: unlike refresh,
   * nothing is written to SessionStore here.
   */
  suspend fun exchangeLinkSession(sessionId: String, browserToken: String): AuthSession =
    withContext(Dispatchers.IO) {
      val data =
        requestJson(
          "POST",
          "/api/devices/link-sessions/$sessionId/exchange",
          JSONObject().put("browserToken", browserToken),
          auth = false
        )
      parseAuth(data)
    }

  /**
   * Throws a 401 ApiException without a network call when no refresh token is stored. With auth
   * off and allowAccessRefresh false, a rejected refresh surfaces as an error and cannot recurse
   * into another refresh. Saving the session makes later requestRaw calls use the new access
   * token.
   */
  suspend fun refresh(): AuthSession = withContext(Dispatchers.IO) {
    val rt = SessionStore.refreshToken() ?: throw ApiException("No refresh token", 401)
    val data =
      requestJson(
        "POST",
        "/api/refresh",
        JSONObject().put("refreshToken", rt),
        auth = false,
        allowAccessRefresh = false
      )
    val session = parseAuth(data)
    SessionStore.save(session)
    session
  }

  suspend fun fetchContacts(): Map<String, List<ContactBuddy>> = withContext(Dispatchers.IO) {
    val data = requestJson("GET", "/api/contacts", null, auth = true)
    // "contacts" may be an object of named groups or a bare array; parseContactGroups handles
    // both.
    parseContactGroups(data.opt("contacts"))
  }

  suspend fun fetchProfile(): YoyoUser = withContext(Dispatchers.IO) {
    val data = requestJson("GET", "/api/profile", null, auth = true)
    // getJSONObject throws JSONException when the response has no "user" object.
    parseUser(data.getJSONObject("user"))
  }

  /**
   * Keys are contact ids sent as strings, and non-numeric keys are skipped. {"12":3,"x":1} gives
   * {12=3}, and a value that isn't a number counts as 0.
   */
  suspend fun fetchUnreadSummary(): Map<Int, Int> = withContext(Dispatchers.IO) {
    val data = requestJson("GET", "/api/unread-summary", null, auth = true)
    val raw = data.optJSONObject("unreadByContact") ?: return@withContext emptyMap()
    val out = mutableMapOf<Int, Int>()
    val keys = raw.keys()
    while (keys.hasNext()) {
      val k = keys.next()
      val id = k.toIntOrNull() ?: continue
      out[id] = raw.optInt(k, 0)
    }
    out
  }

  suspend fun fetchRooms(): List<RoomInfo> = withContext(Dispatchers.IO) {
    // requestArray accepts either a bare array or an object wrapping one; rooms without a positive
    // id are dropped.
    val arr = requestArray("GET", "/api/rooms", null, auth = true)
    (0 until arr.length()).mapNotNull { parseRoom(arr.optJSONObject(it)) }
  }

  suspend fun fetchStories(): List<StoryFeed> = withContext(Dispatchers.IO) {
    val data = requestJson("GET", "/api/stories", null, auth = true)
    // A feed whose user can't be parsed is dropped along with its stories.
    val feeds = data.optJSONArray("feeds") ?: return@withContext emptyList()
    (0 until feeds.length()).mapNotNull { parseStoryFeed(feeds.optJSONObject(it)) }
  }

  suspend fun markStoryViewed(storyId: Int): JSONObject = withContext(Dispatchers.IO) {
    requestJson("POST", "/api/stories/$storyId/view", JSONObject(), auth = true)
  }

  /**
   * If the returned story has no user, the placeholder StoryUser with id 0 is used. A missing
   * story, or one without a positive id, throws ApiException with code -1.
   */
  suspend fun createStoryText(
    body: String,
    bgColor: String = "#5c2d91",
    privacy: String = "contacts"
  ): StoryItem = withContext(Dispatchers.IO) {
    val data =
      requestJson(
        "POST",
        "/api/stories",
        JSONObject()
          .put("kind", "text")
          .put("body", body)
          .put("bgColor", bgColor)
          .put("privacy", privacy),
        auth = true
      )
    parseStoryItem(data.optJSONObject("story"), StoryUser(0, "", "", null))
      ?: throw ApiException("Story create failed")
  }

  /**
   * The caption goes out as "body", and bgColor is included only when non-null. The result is
   * parsed the same way as in createStoryText.
   */
  suspend fun createStoryMedia(
    kind: String,
    mediaUrl: String,
    mediaMime: String,
    caption: String = "",
    privacy: String = "contacts",
    bgColor: String? = null
  ): StoryItem = withContext(Dispatchers.IO) {
    val data =
      requestJson(
        "POST",
        "/api/stories",
        JSONObject()
          .put("kind", kind)
          .put("body", caption)
          .put("mediaUrl", mediaUrl)
          .put("mediaMime", mediaMime)
          .put("privacy", privacy)
          .apply { if (bgColor != null) put("bgColor", bgColor) },
        auth = true
      )
    parseStoryItem(data.optJSONObject("story"), StoryUser(0, "", "", null))
      ?: throw ApiException("Story create failed")
  }

  /**
   * "urls" may be a single string or an array; blank entries are removed. {"urls":"a"} gives
   * ["a"], and an entry that ends up with no URLs is skipped entirely. A blank username or
   * credential becomes null.
   */
  suspend fun fetchIceServers(): List<IceServerConfig> = withContext(Dispatchers.IO) {
    val data = requestJson("GET", "/api/ice-servers", null, auth = true)
    val arr = data.optJSONArray("iceServers") ?: return@withContext emptyList<IceServerConfig>()
    buildList {
      for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        val urlsRaw = o.opt("urls")
        val urls =
          when (urlsRaw) {
            is JSONArray ->
              buildList {
                for (j in 0 until urlsRaw.length()) {
                  urlsRaw.optString(j).takeIf { it.isNotBlank() }?.let(::add)
                }
              }
            is String -> listOf(urlsRaw).filter { it.isNotBlank() }
            else -> emptyList()
          }
        if (urls.isEmpty()) continue
        add(
          IceServerConfig(
            urls = urls,
            username = o.optString("username").ifBlank { null },
            credential = o.optString("credential").ifBlank { null }
          )
        )
      }
    }
  }

  suspend fun fetchDevices(): List<LinkedDevice> = withContext(Dispatchers.IO) {
    val data = requestJson("GET", "/api/devices", null, auth = true)
    val arr = data.optJSONArray("devices") ?: return@withContext emptyList()
    (0 until arr.length()).mapNotNull { parseDevice(arr.optJSONObject(it)) }
  }

  /**
   * Returns the device list from the DELETE response; when it has no "devices" array, the list is
   * empty.
   */
  suspend fun revokeDevice(deviceId: Int): List<LinkedDevice> = withContext(Dispatchers.IO) {
    val data = requestJson("DELETE", "/api/devices/$deviceId", null, auth = true)
    val arr = data.optJSONArray("devices") ?: return@withContext emptyList()
    (0 until arr.length()).mapNotNull { parseDevice(arr.optJSONObject(it)) }
  }

  /**
   * Each value goes through optBoolean, so true and the string "true" read as true, and anything
   * else reads as false.
   */
  suspend fun fetchFeatureFlags(): Map<String, Boolean> = withContext(Dispatchers.IO) {
    val data = requestJson("GET", "/api/feature-flags", null, auth = true)
    val flags = data.optJSONObject("flags") ?: return@withContext emptyMap()
    val out = mutableMapOf<String, Boolean>()
    val keys = flags.keys()
    while (keys.hasNext()) {
      val k = keys.next()
      out[k] = flags.optBoolean(k, false)
    }
    out
  }

  /**
   * Every exception from the request is swallowed into 0, including a session that could not be
   * refreshed. Only one message is requested because only "unreadCount" is read, and a negative
   * count is clamped to 0.
   */
  suspend fun fetchMailUnread(): Int = withContext(Dispatchers.IO) {
    runCatching {
      val data =
        requestJson("GET", "/api/mail/messages?limit=1", null, auth = true)
      data.optInt("unreadCount", 0).coerceAtLeast(0)
    }.getOrDefault(0)
  }

  /**
   * Only devices with both a non-blank deviceId and a non-blank publicKey make it into devices.
   */
  data class E2eePeerKey(
    val publicKey: String?,
    val e2eeEnabled: Boolean,
    val devices: List<E2eeDeviceKey>
  )

  data class E2eeDeviceKey(val deviceId: String, val publicKey: String)

  /**
   * keyVersion is 1 and hasAnyKey is false when the server leaves them out; missingMemberIds holds
   * only positive ids.
   */
  data class RoomE2eeState(
    val wrappedKey: String?,
    val keyVersion: Int,
    val hasAnyKey: Boolean,
    val missingMemberIds: List<Int>
  )

  data class E2eeHistoryShareMsg(val id: Int, val body: String?)

  data class RoomE2eePutResult(val saved: Int, val error: String? = null)

  /**
   * Sends this device's public key under its deviceId and hands back the raw response.
   */
  suspend fun uploadE2eePublicKey(publicKey: String, deviceId: String): JSONObject =
    withContext(Dispatchers.IO) {
      requestJson(
        "PUT",
        "/api/e2ee/key",
        JSONObject().put("publicKey", publicKey).put("deviceId", deviceId),
        auth = true
      )
    }

  suspend fun fetchE2eePeerKey(userId: Int): E2eePeerKey = withContext(Dispatchers.IO) {
    val data = requestJson("GET", "/api/e2ee/key/$userId", null, auth = true)
    val devices = mutableListOf<E2eeDeviceKey>()
    val arr = data.optJSONArray("devices")
    if (arr != null) {
      for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        val did = o.optString("deviceId").ifBlank { null } ?: continue
        val pub = o.optString("publicKey").ifBlank { null } ?: continue
        devices.add(E2eeDeviceKey(did, pub))
      }
    }
    // e2eeEnabled defaults to true when the server omits it, unlike most flags here, which default
    // to false.
    E2eePeerKey(
      publicKey = data.optString("publicKey").ifBlank { null },
      e2eeEnabled = data.optBoolean("e2eeEnabled", true),
      devices = devices
    )
  }

  /**
   * limit goes into the query string as given. Messages with an id below 1 are skipped, and a
   * blank body becomes null.
   */
  suspend fun fetchE2eeHistoryShareCandidates(limit: Int = 100): List<E2eeHistoryShareMsg> =
    withContext(Dispatchers.IO) {
      val data = requestJson("GET", "/api/e2ee/history-share?limit=$limit", null, auth = true)
      val arr = data.optJSONArray("messages") ?: return@withContext emptyList()
      val out = ArrayList<E2eeHistoryShareMsg>(arr.length())
      for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        val id = o.optInt("id", 0)
        if (id < 1) continue
        out.add(
          E2eeHistoryShareMsg(
            id = id,
            body = o.optString("body").ifBlank { null }
          )
        )
      }
      out
    }

  /**
   * Posts the caller-built array under "updates" and returns the server's JSON unchanged.
   */
  suspend fun postE2eeDmWraps(updates: JSONArray): JSONObject =
    withContext(Dispatchers.IO) {
      requestJson(
        "POST",
        "/api/e2ee/dm-wraps",
        JSONObject().put("updates", updates),
        auth = true
      )
    }

  suspend fun fetchRoomE2ee(roomId: Int): RoomE2eeState = withContext(Dispatchers.IO) {
    val data = requestJson("GET", "/api/rooms/$roomId/e2ee", null, auth = true)
    val missing = mutableListOf<Int>()
    val arr = data.optJSONArray("missingMemberIds")
    if (arr != null) {
      for (i in 0 until arr.length()) {
        // Zero, negative or non-numeric entries read as 0 and are dropped.
        arr.optInt(i, 0).takeIf { it > 0 }?.let(missing::add)
      }
    }
    RoomE2eeState(
      wrappedKey = data.optString("wrappedKey").ifBlank { null },
      keyVersion = data.optInt("keyVersion", 1),
      hasAnyKey = data.optBoolean("hasAnyKey"),
      missingMemberIds = missing
    )
  }

  /**
   * Sends the wraps with their key version. A successful status can still carry an "error" string,
   * which is reported instead of thrown; a non-2xx status throws in requestRaw.
   */
  suspend fun putRoomE2eeWraps(
    roomId: Int,
    keyVersion: Int,
    wraps: JSONArray
  ): RoomE2eePutResult = withContext(Dispatchers.IO) {
    val data =
      requestJson(
        "PUT",
        "/api/rooms/$roomId/e2ee/wraps",
        JSONObject().put("keyVersion", keyVersion).put("wraps", wraps),
        auth = true
      )
    RoomE2eePutResult(
      saved = data.optInt("saved", 0),
      error = data.optString("error").ifBlank { null }
    )
  }

  /**
   * Stickers without a URL are dropped, and a sticker id falls back to its URL. A sticker's pack
   * falls back to the parent pack's id. A pack without an id becomes "pack-<index>", so the third
   * one is "pack-2". A pack is kept even when its sticker list is empty.
   */
  suspend fun fetchStickers(): List<StickerPack> = withContext(Dispatchers.IO) {
    val data = requestJson("GET", "/api/stickers", null, auth = true)
    val packs = data.optJSONArray("packs") ?: return@withContext emptyList()
    (0 until packs.length()).mapNotNull { i ->
      val o = packs.optJSONObject(i) ?: return@mapNotNull null
      val stickersArr = o.optJSONArray("stickers") ?: JSONArray()
      val stickers =
        (0 until stickersArr.length()).mapNotNull { j ->
          val s = stickersArr.optJSONObject(j) ?: return@mapNotNull null
          val url = s.optString("url").takeIf { it.isNotBlank() } ?: return@mapNotNull null
          StickerItem(
            id = s.optString("id").ifBlank { url },
            url = url,
            label = s.optString("label"),
            pack = s.optString("pack").ifBlank { o.optString("id") }
          )
        }
      StickerPack(
        id = o.optString("id").ifBlank { "pack-$i" },
        title = o.optString("title").ifBlank { "Stickers" },
        stickers = stickers
      )
    }
  }

  /**
   * The query is trimmed and form-encoded. The array is taken from "users", "results" or "items",
   * in that order. Entries with a missing or non-positive id are filtered out before parseUser,
   * whose getInt would throw on a missing id.
   */
  suspend fun searchUsers(query: String): List<YoyoUser> = withContext(Dispatchers.IO) {
    val q = URLEncoder.encode(query.trim(), "UTF-8")
    val data = requestJson("GET", "/api/users/search?q=$q", null, auth = true)
    val arr =
      data.optJSONArray("users")
        ?: data.optJSONArray("results")
        ?: data.optJSONArray("items")
        ?: JSONArray()
    (0 until arr.length()).mapNotNull { i ->
      val o = arr.optJSONObject(i) ?: return@mapNotNull null
      if (o.optInt("id", -1) <= 0) return@mapNotNull null
      parseUser(o)
    }
  }

  /**
   * Only non-null arguments go into the PATCH body, so passing no changes sends {}.
   */
  suspend fun updateContactPrefs(
    contactId: Int,
    pinned: Boolean? = null,
    muted: Boolean? = null,
    mutedUntil: String? = null,
    archived: Boolean? = null
  ): Unit = withContext(Dispatchers.IO) {
    val body = JSONObject()
    pinned?.let { body.put("pinned", it) }
    muted?.let { body.put("muted", it) }
    mutedUntil?.let { body.put("mutedUntil", it) }
    archived?.let { body.put("archived", it) }
    requestJson("PATCH", "/api/contacts/$contactId/prefs", body, auth = true)
  }

  /**
   * Each of the following contact and thread calls discards the response and signals failure only
   * by throwing.
   */
  suspend fun blockContact(contactId: Int): Unit = withContext(Dispatchers.IO) {
    requestJson("POST", "/api/contacts/$contactId/block", JSONObject(), auth = true)
  }

  suspend fun unblockContact(contactId: Int): Unit = withContext(Dispatchers.IO) {
    requestJson("DELETE", "/api/contacts/$contactId/block", null, auth = true)
  }

  suspend fun removeContact(contactId: Int): Unit = withContext(Dispatchers.IO) {
    requestJson("DELETE", "/api/contacts/$contactId", null, auth = true)
  }

  suspend fun clearChatThread(peerId: Int): Unit = withContext(Dispatchers.IO) {
    requestJson("DELETE", "/api/messages/thread/$peerId", null, auth = true)
  }

  /**
   * The access token comes from "accessToken", or from "token" when that is blank. Both tokens
   * must be non-blank, or ApiException is thrown with code -1. A missing "user" throws
   * JSONException.
   */
  private fun parseAuth(data: JSONObject): AuthSession {
    val user = parseUser(data.getJSONObject("user"))
    val access =
      data.optString("accessToken").ifBlank {
        data.optString("token")
      }
    val refresh = data.optString("refreshToken")
    if (access.isBlank() || refresh.isBlank()) throw ApiException("Invalid auth response")
    return AuthSession(user, access, refresh)
  }

  /**
   * getInt throws when "id" is missing. displayName falls back to yahooId, and avatarUrl falls
   * back to the "avatar" field.
   */
  internal fun parseUser(o: JSONObject): YoyoUser =
    YoyoUser(
      id = o.getInt("id"),
      yahooId = o.optString("yahooId"),
      displayName = o.optString("displayName").ifBlank { o.optString("yahooId") },
      status = o.optString("status").ifBlank { null },
      statusMessage = o.optString("statusMessage").ifBlank { null },
      avatar = o.optString("avatar").ifBlank { null },
      avatarUrl =
        o.optString("avatarUrl").ifBlank {
          o.optString("avatar").ifBlank { null }
        }
    )

  private fun parseRoom(o: JSONObject?): RoomInfo? {
    if (o == null) return null
    // A missing or non-positive id rejects the whole room; the other fields have defaults such as
    // the name "Room" and the category "General".
    val id = o.optInt("id", -1).takeIf { it > 0 } ?: return null
    return RoomInfo(
      id = id,
      name = o.optString("name").ifBlank { "Room" },
      description = o.optString("description"),
      category = o.optString("category").ifBlank { "General" },
      memberCount = o.optInt("memberCount", 0),
      isPrivate = o.optBoolean("isPrivate", false),
      isMember = o.optBoolean("isMember", false),
      isOwner = o.optBoolean("isOwner", false),
      myRole = o.optString("myRole").ifBlank { null },
      iconUrl = o.optString("iconUrl").ifBlank { null },
      unreadCount = o.optInt("unreadCount", 0),
      myJoinStatus = o.optString("myJoinStatus").ifBlank { null }
    )
  }

  private fun parseStoryUser(o: JSONObject?): StoryUser? {
    if (o == null) return null
    val id = o.optInt("id", -1).takeIf { it > 0 } ?: return null
    return StoryUser(
      id = id,
      yahooId = o.optString("yahooId"),
      displayName = o.optString("displayName").ifBlank { o.optString("yahooId") },
      avatarUrl =
        o.optString("avatarUrl").ifBlank {
          o.optString("avatar").ifBlank { null }
        }
    )
  }

  /**
   * Uses the item's own user when it parses, and otherwise the feedUser passed in, so stories
   * inside a feed inherit the feed's owner.
   */
  internal fun parseStoryItem(o: JSONObject?, feedUser: StoryUser): StoryItem? {
    if (o == null) return null
    val id = o.optInt("id", -1).takeIf { it > 0 } ?: return null
    val user = parseStoryUser(o.optJSONObject("user")) ?: feedUser
    return StoryItem(
      id = id,
      kind = o.optString("kind").ifBlank { "text" },
      body = o.optString("body"),
      mediaUrl = o.optString("mediaUrl").ifBlank { null },
      mediaMime = o.optString("mediaMime").ifBlank { null },
      bgColor = o.optString("bgColor").ifBlank { null },
      createdAt = o.optString("createdAt").ifBlank { null },
      viewed = o.optBoolean("viewed", false),
      viewerCount = o.optInt("viewerCount", 0),
      reactionCount = o.optInt("reactionCount", 0),
      musicUrl = o.optString("musicUrl").ifBlank { null },
      user = user
    )
  }

  private fun parseStoryFeed(o: JSONObject?): StoryFeed? {
    if (o == null) return null
    val user = parseStoryUser(o.optJSONObject("user")) ?: return null
    // A feed with no "stories" array is kept with an empty list; stories without a positive id are
    // dropped.
    val storiesArr = o.optJSONArray("stories") ?: JSONArray()
    val stories =
      (0 until storiesArr.length()).mapNotNull {
        parseStoryItem(storiesArr.optJSONObject(it), user)
      }
    return StoryFeed(
      user = user,
      hasUnviewed = o.optBoolean("hasUnviewed", false),
      latestAt = o.optString("latestAt").ifBlank { null },
      stories = stories
    )
  }

  private fun parseDevice(o: JSONObject?): LinkedDevice? {
    if (o == null) return null
    val id = o.optInt("id", -1).takeIf { it > 0 } ?: return null
    return LinkedDevice(
      id = id,
      deviceType = o.optString("deviceType").ifBlank { null },
      platform = o.optString("platform").ifBlank { null },
      displayName = o.optString("displayName").ifBlank { null },
      clientName = o.optString("clientName").ifBlank { null },
      linkedAt = o.optString("linkedAt").ifBlank { null },
      lastSeenAt = o.optString("lastSeenAt").ifBlank { null },
      revokedAt = o.optString("revokedAt").ifBlank { null }
    )
  }

  /**
   * An object maps each group name to its buddies; {"Work":[b],"Empty":[]} keeps only "Work". A
   * bare array becomes one group named "Friends", and any other type gives an empty map.
   */
  private fun parseContactGroups(raw: Any?): Map<String, List<ContactBuddy>> {
    if (raw == null) return emptyMap()
    val out = mutableMapOf<String, List<ContactBuddy>>()
    when (raw) {
      is JSONObject -> {
        val keys = raw.keys()
        while (keys.hasNext()) {
          val name = keys.next()
          val arr = raw.optJSONArray(name) ?: continue
          val buddies = parseBuddyList(arr)
          if (buddies.isNotEmpty()) out[name] = buddies
        }
      }
      is JSONArray -> {
        val buddies = parseBuddyList(raw)
        if (buddies.isNotEmpty()) out["Friends"] = buddies
      }
    }
    return out
  }

  private fun parseBuddyList(arr: JSONArray): List<ContactBuddy> =
    (0 until arr.length()).mapNotNull { parseBuddy(arr.optJSONObject(it)) }

  private fun parseBuddy(o: JSONObject?): ContactBuddy? {
    if (o == null) return null
    val id = o.optInt("id", -1).takeIf { it > 0 } ?: return null
    val last = o.optJSONObject("lastMessage")
    val lastType = last?.optString("type")?.ifBlank { null }
    val lastBody = last?.optString("body")?.ifBlank { null }
    // The preview text prefers lastMessage.preview and then the top-level lastMessagePreview.
    // lastMessageAt prefers the top-level field and then lastMessage.createdAt.
    val lastPreviewRaw =
      last?.optString("preview")?.ifBlank { null }
        ?: o.optString("lastMessagePreview").ifBlank { null }
    return ContactBuddy(
      id = id,
      yahooId = o.optString("yahooId"),
      displayName = o.optString("displayName").ifBlank { o.optString("yahooId") },
      status = o.optString("status").ifBlank { null },
      statusMessage = o.optString("statusMessage").ifBlank { null },
      avatarUrl =
        o.optString("avatarUrl").ifBlank {
          o.optString("avatar").ifBlank { null }
        },
      pinned = o.optBoolean("pinned", false),
      muted = o.optBoolean("muted", false),
      archived = o.optBoolean("archived", false),
      lastMessageAt =
        o.optString("lastMessageAt").ifBlank {
          last?.optString("createdAt")?.ifBlank { null }
        },
      lastMessagePreview =
        MessageFormatting.previewFor(lastType, lastBody, lastPreviewRaw)
          .ifBlank { null },
      lastMessageType = lastType,
      lastMessageBody = lastBody
    )
  }

  /**
   * Used for endpoints that may return a bare array. If the text is not an array, it must be a
   * JSON object or JSONException is thrown; blank text also fails that way. The first listed key
   * holding an array wins.
   */
  private fun requestArray(
    method: String,
    path: String,
    body: JSONObject?,
    auth: Boolean,
    allowAccessRefresh: Boolean = true
  ): JSONArray {
    val text = requestRaw(method, path, body, auth, allowAccessRefresh)
    if (text.trim().startsWith("[")) return JSONArray(text.trim())
    // Some endpoints wrap the array in an object under one of these keys.
    val obj = JSONObject(text)
    for (key in listOf("rooms", "items", "data", "results")) {
      obj.optJSONArray(key)?.let { return it }
    }
    throw ApiException("Expected array response")
  }

  /**
   * A blank body gives an empty object, so callers read their defaults. An unparseable body throws
   * ApiException with its first 200 characters and code -1.
   */
  internal fun requestJson(
    method: String,
    path: String,
    body: JSONObject?,
    auth: Boolean,
    allowAccessRefresh: Boolean = true
  ): JSONObject {
    val text = requestRaw(method, path, body, auth, allowAccessRefresh)
    return try {
      if (text.isBlank()) JSONObject() else JSONObject(text)
    } catch (_: Exception) {
      throw ApiException(if (text.isBlank()) "Empty response" else text.take(200))
    }
  }

  internal fun requestRaw(
    method: String,
    path: String,
    body: JSONObject?,
    auth: Boolean,
    allowAccessRefresh: Boolean = true
  ): String {
    // The path is appended verbatim, so it must start with "/" and carry its own encoded query
    // string.
    val url = Config.BASE_URL.trimEnd('/') + path
    val builder =
      Request.Builder()
        .url(url)
        .header("User-Agent", Config.USER_AGENT)
        .header("Accept", "application/json")
    if (auth) {
      // An auth request with no stored token fails with 401 before anything is sent.
      val token = SessionStore.accessToken() ?: throw ApiException("Not signed in", 401)
      builder.header("Authorization", "Bearer $token")
    }
    val reqBody = body?.toString()?.toRequestBody(jsonMedia)
    // OkHttp requires a body for POST and PATCH, so "{}" is sent when none is given. DELETE works
    // with or without one, and other methods pass the nullable body to method(), which OkHttp
    // validates.
    when (method.uppercase()) {
      "GET" -> builder.get()
      "POST" -> builder.post(reqBody ?: "{}".toRequestBody(jsonMedia))
      "PATCH" -> builder.patch(reqBody ?: "{}".toRequestBody(jsonMedia))
      "DELETE" -> if (reqBody != null) builder.delete(reqBody) else builder.delete()
      else -> builder.method(method, reqBody)
    }

    http.newCall(builder.build()).execute().use { resp ->
      val text = resp.body?.string().orEmpty()
      // On an expired access token, refresh once and replay the request without further retries.
      if (resp.code == 401 && auth && allowAccessRefresh) {
        // Any refresh failure (no refresh token, a network error or an invalid auth response)
        // collapses into "Session expired" with 401. The refresh calls requestJson directly
        // because this function isn't suspend.
        val refreshed =
          runCatching {
            val rt = SessionStore.refreshToken() ?: throw ApiException("Session expired", 401)
            val data =
              requestJson(
                "POST",
                "/api/refresh",
                JSONObject().put("refreshToken", rt),
                auth = false,
                allowAccessRefresh = false
              )
            SessionStore.save(parseAuth(data))
          }
        // The replay disables refreshing, so a second 401 falls through to the generic error path
        // below.
        if (refreshed.isSuccess) return requestRaw(method, path, body, auth = true, allowAccessRefresh = false)
        throw ApiException("Session expired", 401)
      }
      if (!resp.isSuccessful) {
        // The message is the JSON "error" field when present, and otherwise "HTTP <code>", for
        // example "HTTP 503".
        val msg =
          try {
            val data = JSONObject(text)
            data.optString("error").ifBlank { "HTTP ${resp.code}" }
          } catch (_: Exception) {
            "HTTP ${resp.code}"
          }
        throw ApiException(msg, resp.code)
      }
      // A successful body is returned as text and may be empty.
      return text
    }
  }

  companion object {
    /**
     * In the companion so callers can parse messages without an ApiClient. Messages without a
     * positive id give null. roomId is null when absent, JSON null or non-positive. fromId and
     * toId default to 0, and type defaults to "text".
     */
    fun parseMessage(o: JSONObject): ChatMessage? {
      val id = o.optInt("id", -1).takeIf { it > 0 } ?: return null
      val roomId = if (o.has("roomId") && !o.isNull("roomId")) o.optInt("roomId").takeIf { it > 0 } else null
      return ChatMessage(
        id = id,
        fromId = o.optInt("fromId"),
        toId = o.optInt("toId"),
        body = o.optString("body"),
        type = o.optString("type").ifBlank { "text" },
        fromName = o.optString("fromName").ifBlank { null },
        createdAt = o.optString("createdAt").ifBlank { null },
        roomId = roomId,
        clientMessageId = o.optString("clientMessageId").ifBlank { null }
      )
    }
  }
}
