/*
 * Fetches an approximate location as JSON from the configured URL, with 10-second connect and read
 * limits, then checks the coordinates and builds a place label for LocationMeta.
 */
package com.vallaria.messenger.desktop

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

internal fun resolveLocation(): LocationMeta {
    // Approximate location from IP geolocation, no GPS needed.
    val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    val req = Request.Builder()
        .url(Config.LOCATION_URL)
        .header("User-Agent", Config.USER_AGENT)
        .build()
    client.newCall(req).execute().use { resp ->
        val text = resp.body?.string() ?: ""
        if (!resp.isSuccessful) throw ApiException("Location lookup failed")
        val o = JSONObject(text)
        val lat = o.optDouble("latitude", Double.NaN)
        val lng = o.optDouble("longitude", Double.NaN)
        // A missing or non-numeric field falls back to NaN, so either case throws here.
        if (lat.isInfinite() || lat.isNaN() || lng.isInfinite() || lng.isNaN()) {
            throw ApiException("Location unavailable")
        }
        val city = o.optString("city")
        val region = o.optString("region")
        val country = o.optString("country_name")
        // Blank parts are dropped, so an empty city with "Ontario" and "Canada" gives "Ontario,
        // Canada". If all parts are blank, the fixed fallback label is used.
        val address = listOf(city, region, country).filter { it.isNotBlank() }
            .joinToString(", ").ifBlank { "Approximate location" }
        return LocationMeta(lat, lng, address)
    }
}
