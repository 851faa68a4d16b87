package com.vallaria.messenger.desktop

/**
 * File metadata with helpers that classify the file as image, video or audio
 * by its MIME type or file name extension.
 */
data class FileMeta(
    val url: String,
    val name: String? = null,
    val mime: String? = null,
    val size: Long = 0L,
) {
    /**
     * Null MIME or name become empty and never match, so either one can classify alone; a video
     * MIME with an image extension makes both flags true.
     */
    val isVideo: Boolean
        get() = (mime?.lowercase().orEmpty().startsWith("video/")) ||
            name?.lowercase().orEmpty().let { it.endsWith(".mp4") || it.endsWith(".mov") || it.endsWith(".webm") || it.endsWith(".mkv") || it.endsWith(".avi") }

    val isImage: Boolean
        get() = (mime?.lowercase().orEmpty().startsWith("image/")) ||
            name?.lowercase().orEmpty().let { it.endsWith(".jpg") || it.endsWith(".jpeg") || it.endsWith(".png") || it.endsWith(".gif") || it.endsWith(".webp") || it.endsWith(".bmp") }

    /**
     * Checks MIME only, with no extension fallback; application/ogg also counts as audio.
     */
    val isAudio: Boolean
        get() = (mime?.lowercase().orEmpty().startsWith("audio/")) ||
            mime?.lowercase().orEmpty() == "application/ogg"
}
