package com.vallaria.messenger.desktop

/**
 * Fixed constants for the service address, user agent and app name.
 */
object Config {
    const val BASE_URL = "https://chat-service.example"
    const val USER_AGENT = "YOYO-Desktop/1.1 (Windows; native)"
    const val APP_NAME = "YOYO Messenger"
}
