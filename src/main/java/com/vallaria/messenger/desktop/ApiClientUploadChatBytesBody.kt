/*
 * Uploads raw bytes as a multipart form file to /api/chat/upload by calling OkHttp directly, then
 * maps the JSON reply into an UploadResult. Fields missing from the reply fall back to the inputs.
 */
package com.vallaria.messenger.desktop

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun ApiClient.uploadChatBytesBody(filename: String, bytes: ByteArray, mime: String): UploadResult {
    // With no stored access token, this throws with code 401 before any request is built.
    val token = SessionStore.accessToken() ?: throw ApiException("Not signed in", 401)
    val multipart = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart(
            "file",
            filename,
            bytes.toRequestBody(mime.toMediaType()),
        )
        .build()
    val url = Config.BASE_URL.trimEnd('/') + "/api/chat/upload"
    val req = Request.Builder()
        .url(url)
        .header("User-Agent", Config.USER_AGENT)
        .header("Authorization", "Bearer $token")
        .post(multipart)
        .build()
    // execute() blocks the calling thread, and use closes the response on every exit path.
    http.newCall(req).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        val data = try {
            JSONObject(text)
        } catch (_: Exception) {
            // A body that is not JSON is reported as its first 200 characters, or as "Upload
            // failed (502)" for a blank body with status 502.
            throw ApiException(if (text.isBlank()) "Upload failed (${resp.code})" else text.take(200), resp.code)
        }
        // The JSON is parsed before the status check so that the server's "error" field can become
        // the message.
        if (!resp.isSuccessful) {
            throw ApiException(
                data.optString("error").ifBlank { "Upload failed (${resp.code})" },
                resp.code,
            )
        }
        return UploadResult(
            url = data.getString("url"),
            filename = data.optString("filename").ifBlank { filename },
            originalName = data.optString("originalName").ifBlank { filename },
            size = data.optLong("size", bytes.size.toLong()),
            mime = data.optString("mime").ifBlank { mime },
            kind = data.optString("kind").ifBlank { "file" },
        )
    }
}
