/*
 * Holds one media attachment's metadata, including its encryption flag, IV, version and per-device
 * key wraps kept as raw JSON objects.
 */
package com.vallaria.messenger.desktop

import org.json.JSONObject

data class E2eeMediaMeta(
    val url: String,
    val name: String? = null,
    val mime: String? = null,
    val size: Long = 0,
    val durationMs: Long? = null,
    val voice: Boolean = false,
    val enc: Boolean = false,
    val iv: String? = null,
    val v: Int? = null,
    val wraps: List<JSONObject> = emptyList(),
)
