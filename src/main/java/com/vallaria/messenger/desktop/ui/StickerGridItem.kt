/*
 * Renders one sticker per lazy-grid index from a list held by the class, drawing a tappable
 * rounded tile that hands the chosen sticker to the caller's callback. The sticker's URL alone
 * decides whether the tile shows a text emoji or a fetched image.
 */
package com.vallaria.messenger.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.vallaria.messenger.desktop.MediaUrl
import com.vallaria.messenger.desktop.StickerItem

// One cell of the sticker picker grid: emoji stickers render as text, others as a remote image.
internal class StickerGridItem(
    private val items: List<StickerItem>,
    private val onPick: (StickerItem) -> Unit,
) {
    /**
     * The index must lie within the items list, or the lookup throws IndexOutOfBoundsException.
     */
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        val s = items[index]
        Box(
            Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(yoyoLavender)
                .clickable { onPick(s) },
            contentAlignment = Alignment.Center,
        ) {
            // If the URL counts as an emoji sticker but no emoji can be extracted from it, a fixed
            // fallback emoji is shown instead.
            if (MediaUrl.isEmojiSticker(s.url)) {
                val emoji = MediaUrl.emojiFromStickerUrl(s.url) ?: "\uD83D\uDE00"
                Text(emoji, fontSize = 28.sp)
            } else {
                // At 56dp centred in the 64dp tile, the image leaves a 4dp margin on each side,
                // and Fit keeps its aspect ratio.
                RemoteImage(
                    s.url,
                    Modifier.size(56.dp),
                    contentScale = ContentScale.Fit,
                    cornerRadius = 8.dp,
                )
            }
        }
    }
}
