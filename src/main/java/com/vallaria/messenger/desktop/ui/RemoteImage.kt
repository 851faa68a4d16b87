/*
 * Loads images by URL into a process-wide bitmap cache and draws a lavender placeholder until a
 * bitmap is ready, or for good if loading fails.
 */
package com.vallaria.messenger.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.vallaria.messenger.desktop.MediaUrl
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage

/** Background of sticker cells and of images still loading. */
val yoyoLavender = Color(0xFFE4DAF5)

/**
 * Shared by every RemoteImage across threads, hence concurrent; entries are never evicted.
 */
private val imageCache = ConcurrentHashMap<String, ImageBitmap>()

/**
 * Loads an image by URL (own-server paths through MediaUrl.resolve with the token, local files as
 * they are) and caches it by MediaUrl.cacheKey, so a new token does not load it again.
 */
@Composable
fun RemoteImage(
    url: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    cornerRadius: Dp = 0.dp,
) {
    // file: URLs bypass resolve and are read directly.
    val resolved = if (url?.startsWith("file:") == true) url else MediaUrl.resolve(url)
    val key = MediaUrl.cacheKey(resolved)
    // Starts from the cached bitmap so a hit draws at once with no load; the producer restarts
    // when key changes.
    val bitmap by produceState(key?.let { imageCache[it] }, key) {
        if (value == null && resolved != null && key != null) {
            value = withContext(Dispatchers.IO) {
                // Any read or decode failure yields null, which is not cached, so a later key
                // change tries again.
                runCatching { SkiaImage.makeFromEncoded(URL(resolved).readBytes()).toComposeImageBitmap() }.getOrNull()
            }?.also { imageCache[key] = it }
        }
    }
    val shaped = modifier.clip(RoundedCornerShape(cornerRadius))
    // The same clipped shape serves both the image and the placeholder.
    bitmap?.let { Image(it, null, shaped, contentScale = contentScale) } ?: Box(shaped.background(yoyoLavender))
}
