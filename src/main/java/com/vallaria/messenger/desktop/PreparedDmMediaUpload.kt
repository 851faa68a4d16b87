package com.vallaria.messenger.desktop

/**
 * Result of preparing media for DM upload: the encrypted bytes and their media metadata.
 */
data class PreparedDmMediaUpload(
    val cipherBytes: ByteArray,
    val meta: E2eeMediaMeta
)
