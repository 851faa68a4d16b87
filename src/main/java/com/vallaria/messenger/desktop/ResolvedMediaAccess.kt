package com.vallaria.messenger.desktop

import java.io.File

/**
 * Resolved media attachment ready for display, optionally backed by a local file.
 */
data class ResolvedMediaAccess(
    val displayUrl: String,
    val localFile: File? = null,
    val mime: String? = null,
    val encrypted: Boolean = false
)
