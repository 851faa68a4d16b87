package com.vallaria.messenger.desktop

/**
 * Fixed constants for the user agent and app name. The service address and the location lookup
 * default to the values below; the system properties yoyo.baseUrl and yoyo.locationUrl, or the
 * environment variables YOYO_BASE_URL and YOYO_LOCATION_URL, point them elsewhere.
 */
object Config {
    val BASE_URL = System.getProperty("yoyo.baseUrl") ?: System.getenv("YOYO_BASE_URL") ?: "https://chat-service.example"
    val LOCATION_URL = System.getProperty("yoyo.locationUrl") ?: System.getenv("YOYO_LOCATION_URL") ?: "https://ipapi.co/json/"
    const val USER_AGENT = "YOYO-Desktop/1.1 (Windows; native)"
    const val APP_NAME = "YOYO Messenger"
}
