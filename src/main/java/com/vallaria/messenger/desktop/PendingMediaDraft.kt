/*
 * Holds files picked for sending, with a caption that is empty by default.
 */
package com.vallaria.messenger.desktop

import java.io.File

data class PendingMediaDraft(
    val files: List<File>,
    val caption: String = "",
)
