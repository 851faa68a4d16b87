/*
 * Describes one gallery media entry; kind defaults to "image", the rest to null or false.
 */
package com.vallaria.messenger.desktop

data class MediaGalleryItem(
    val url: String,
    val kind: String = "image",
    val label: String? = null,
    val sourceBody: String? = null,
    val peerId: Int? = null,
    val roomId: Int? = null,
    val encrypted: Boolean = false,
)
