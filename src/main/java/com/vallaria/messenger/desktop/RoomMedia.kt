/*
 * Holds one room media item: its kind, body text and album metadata JSON.
 */
package com.vallaria.messenger.desktop

import org.json.JSONObject

internal data class RoomMedia(val kind: String, val body: String, val albumMeta: JSONObject)
