package com.vallaria.messenger.desktop

/**
 * ICE server configuration.
 */
data class IceServerConfig(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
