/*
 * Creates a media story through POST /api/stories and parses the returned story object into a
 * StoryItem.
 */
package com.vallaria.messenger.desktop

import org.json.JSONObject

internal suspend fun ApiClient.createStoryMediaBody(kind: String,
    caption: String,
    mediaUrl: String,
    mediaMime: String,
    privacy: String,
    bgColor: String?): StoryItem {
    val body = JSONObject()
        .put("kind", kind)
        .put("body", caption)
        .put("mediaUrl", mediaUrl)
        .put("mediaMime", mediaMime)
        .put("privacy", privacy)
    // A null or blank bgColor leaves the key out of the request.
    if (!bgColor.isNullOrBlank()) body.put("bgColor", bgColor)
    val data = requestJson("POST", "/api/stories", body, auth = true)
    // If parsing yields null, this throws ApiException.
    return parseStoryItem(data.getJSONObject("story"), StoryUser(0, "", "", null)) ?: throw ApiException("Invalid story response")
}
