/*
 * Groups stickers under a pack id and title; the list defaults to empty.
 */
package com.vallaria.messenger.desktop

data class StickerPack(
    val id: String,
    val title: String,
    val stickers: List<StickerItem> = emptyList(),
)
