/*
 * Holds a required url with optional file names, size, mime type and kind.
 */
package com.vallaria.messenger.desktop

data class UploadResult(
    val url: String,
    val filename: String? = null,
    val originalName: String? = null,
    val size: Long = 0,
    val mime: String? = null,
    val kind: String = "file",
)
