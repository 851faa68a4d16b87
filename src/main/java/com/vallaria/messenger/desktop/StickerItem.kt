/*
 * Holds a sticker's id and url; label and pack default to empty strings.
 */
package com.vallaria.messenger.desktop

data class StickerItem(
    val id: String,
    val url: String,
    val label: String = "",
    val pack: String = "",
)
