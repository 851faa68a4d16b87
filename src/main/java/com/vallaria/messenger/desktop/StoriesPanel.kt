/*
 * Shows the Stories and Devices tabs. StoriesPanel loads feeds once, offers a composer with text
 * and one of four background colours, posts either text or a chosen file with the text as caption,
 * and shows a tapped story enlarged above the feed list while reporting it as viewed. DevicesPanel
 * loads linked devices once and marks the one whose id matches the id taken from the stored access
 * token. Both read StateFlows from DesktopController; local remembered state holds only the
 * composer text, the colour and the open story.
 */
package com.vallaria.messenger.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vallaria.messenger.desktop.ui.RemoteImage

/**
 * Palette as hex strings; the first entry is the default choice, and storyColor turns each into a
 * Color.
 */
private val storyColors = listOf("#5c2d91", "#1565c0", "#2e7d32", "#c62828")

/**
 * Strips '#', reads the rest as hex and ORs in full alpha, so "#1565c0" becomes 0xFF1565C0. A null
 * or unparsable value throws inside runCatching and falls back to the first palette colour.
 */
private fun storyColor(hex: String?): Color =
    runCatching { Color(0xFF000000 or hex!!.removePrefix("#").toLong(16)) }.getOrDefault(Color(0xFF5C2D91))

/** Story feeds, the open story, and posting a text or media story. */
@Composable
fun StoriesPanel(controller: DesktopController) {
    // Loads feeds once when the tab opens.
    LaunchedEffect(Unit) { controller.loadStories() }
    val feeds by controller.stories.collectAsState()
    var open by remember { mutableStateOf<StoryItem?>(null) }
    var text by remember { mutableStateOf("") }
    // Kept as the hex string, which postTextStory receives unchanged.
    var color by remember { mutableStateOf(storyColors.first()) }
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text("Story text or caption") })
            storyColors.forEach { c ->
                Box(Modifier.size(if (c == color) 28.dp else 20.dp).background(storyColor(c)).clickable { color = c })
            }
            // Post is disabled for blank text, and the field is cleared right after the call
            // whatever its outcome.
            Button(onClick = { controller.postTextStory(text, color); text = "" }, enabled = text.isNotBlank()) { Text("Post") }
            // Only the first chosen file is posted, with the typed text as caption; if nothing is
            // chosen, nothing is sent and the text stays.
            TextButton(onClick = { chooseFiles(false).firstOrNull()?.let { controller.postMediaStory(it, text); text = "" } }) {
                Text("Post photo")
            }
        }
        open?.let { s ->
            Box(Modifier.fillMaxWidth().padding(vertical = 8.dp).size(360.dp).background(storyColor(s.bgColor)), Alignment.Center) {
                // Media is drawn first, so the body text sits on top of the image.
                if (s.mediaUrl != null) RemoteImage(s.mediaUrl, Modifier.fillMaxSize(), ContentScale.Fit)
                Text(s.body, color = Color.White, style = MaterialTheme.typography.headlineSmall)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${s.user?.displayName ?: ""} · ${s.viewerCount} views", Modifier.weight(1f))
                TextButton(onClick = { open = null }) { Text("Close") }
            }
        }
        HorizontalDivider()
        LazyColumn {
            items(feeds, key = { it.user.id }) { feed ->
                Text(
                    feed.user.displayName + if (feed.hasUnviewed) "  ● new" else "",
                    fontWeight = if (feed.hasUnviewed) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.padding(top = 8.dp),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    feed.stories.forEach { s ->
                        Box(
                            Modifier.size(64.dp).background(storyColor(s.bgColor)).clickable { open = s; controller.viewStory(s) },
                            Alignment.Center,
                        ) {
                            if (s.mediaUrl != null) RemoteImage(s.mediaUrl, Modifier.fillMaxSize())
                            else Text(s.body.take(12), color = Color.White, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
    }
}

/** Linked devices, this one marked, each other one with Revoke. */
@Composable
fun DevicesPanel(controller: DesktopController) {
    LaunchedEffect(Unit) { controller.loadDevices() }
    val devices by controller.devices.collectAsState()
    // Worked out again on each recomposition from the currently stored access token.
    val current = MediaUrl.currentDeviceId(SessionStore.accessToken())
    LazyColumn(Modifier.fillMaxSize().padding(8.dp)) {
        items(devices, key = { it.id }) { d ->
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(d.label + if (d.id == current) " (this device)" else "", fontWeight = FontWeight.SemiBold)
                    Text(
                        "Linked ${d.linkedAt ?: "?"} · last seen ${d.lastSeenAt ?: "?"}" + (d.revokedAt?.let { " · revoked $it" } ?: ""),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Revoke is offered for every device that has no revokedAt.
                if (d.revokedAt == null) TextButton(onClick = { controller.revokeDevice(d) }) { Text("Revoke") }
            }
        }
    }
}
