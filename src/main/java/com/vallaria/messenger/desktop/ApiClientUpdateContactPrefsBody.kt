/*
 * Sends a partial PATCH of a contact's prefs that includes only the arguments passed as non-null.
 */
package com.vallaria.messenger.desktop

import org.json.JSONObject

internal suspend fun ApiClient.updateContactPrefsBody(pinned: Boolean?,
    muted: Boolean?,
    mutedUntil: String?,
    archived: Boolean?,
    contactId: Int) {
    val body = JSONObject()
    if (pinned != null) body.put("pinned", pinned)
    if (muted != null) body.put("muted", muted)
    if (mutedUntil != null) body.put("mutedUntil", mutedUntil)
    if (archived != null) body.put("archived", archived)
    // If every argument is null, an empty JSON object is still sent, and the response is ignored.
    requestJson("PATCH", "/api/contacts/$contactId/prefs", body, auth = true)
}
