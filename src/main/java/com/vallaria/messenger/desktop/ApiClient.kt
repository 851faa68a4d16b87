package com.vallaria.messenger.desktop

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/**
 * Runs on the IO dispatcher because the call below blocks. Throws ApiException with code 401 when
 * no access token is stored.
 */
suspend fun ApiClient.uploadChatFile(mimeHint: String?, file: File): UploadResult = withContext(Dispatchers.IO) {
    val token = SessionStore.accessToken() ?: throw ApiException("Not signed in", 401)
    val mime = (mimeHint ?: guessMime(file.name)).toMediaType()
    val body = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("file", file.name, file.asRequestBody(mime))
        .build()
    val req = Request.Builder()
        .url("${"https://chat-service.example".trimEnd('/')}/api/chat/upload")
        .header("User-Agent", "YOYO-Desktop/1.1 (Windows; native)")
        .header("Authorization", "Bearer $token")
        .post(body)
        .build()
    http.newCall(req).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        // The body is parsed before the status is checked so a JSON error message can be shown. A
        // non-JSON body surfaces as at most 200 characters of raw text.
        val data = try {
            JSONObject(text)
        } catch (_: Exception) {
            throw ApiException(
                if (text.isBlank()) "Upload failed (${resp.code})" else text.take(200),
                resp.code
            )
        }
        if (!resp.isSuccessful) {
            val msg = data.optString("error").ifBlank { "Upload failed (${resp.code})" }
            throw ApiException(msg, resp.code)
        }
        // Only "url" is required. Missing fields fall back to the local file name, its on-disk
        // length, the mime hint and kind "file".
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
