/*
 * Creates a text story through POST /api/stories, always sending kind "text" with the given
 * background color, and parses the returned story.
 */
package com.vallaria.messenger.desktop

import org.json.JSONObject

internal suspend fun ApiClient.createStoryTextBody(body: String,
    bgColor: String,
    privacy: String): StoryItem {
    val payload = JSONObject()
        .put("kind", "text")
        .put("body", body)
        .put("bgColor", bgColor)
        .put("privacy", privacy)
    val data = requestJson("POST", "/api/stories", payload, auth = true)
    // If parsing yields null, this throws ApiException.
    return parseStoryItem(data.getJSONObject("story"), StoryUser(0, "", "", null)) ?: throw ApiException("Invalid story response")
}
