/*
 * Holds one album entry's url and optional metadata, compared by value.
 */
package com.vallaria.messenger.desktop

/**
 * Only url is required; size defaults to 0, enc to false.
 */
data class AlbumItem(val url: String, val name: String? = null, val mime: String? = null, val size: Long = 0L, val enc: Boolean = false, val iv: String? = null, val v: Int? = null)
