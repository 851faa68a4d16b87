/*
 * Draws the chat area for whichever direct contact or room is open. ChatPanel reads the room or DM
 * message flow from controller.socket, shows a header with call and chat actions, an optional
 * album strip, the message list and the composer. MessageBubble draws one message by its kind and
 * resolves image media through the controller. Composer keeps the typed text, an attachment draft
 * and the sticker picker; it hands every send to the controller, which itself reads the selected
 * contact or room for media and stickers. CallPanel appears only while the socket holds a call
 * session and combines that session with the WebRTC manager's status, controls and video frames.
 */
package com.vallaria.messenger.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallaria.messenger.desktop.ui.RemoteImage
import com.vallaria.messenger.desktop.ui.StickerGridItem
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.launch

/** Opens the system file dialog and returns the chosen files. */
fun chooseFiles(multiple: Boolean = true): List<File> =
    FileDialog(null as Frame?, "Choose files", FileDialog.LOAD).apply {
        // This must be set before the dialog is shown. Showing a LOAD dialog blocks until it
        // closes, and files is read only after that; a cancelled dialog gives an empty list.
        isMultipleMode = multiple
        isVisible = true
    }.files.toList()

/** A direct chat (contact) or a room: header actions, messages and the composer. */
@Composable
fun ChatPanel(controller: DesktopController, contact: ContactBuddy?, room: RoomInfo?, openPage: (String) -> Unit) {
    // The flow is picked by whether a room is given. Either way the list shown is whatever the
    // socket currently holds for that flow.
    val messages by (if (room != null) controller.socket.roomMessages else controller.socket.messages).collectAsState()
    // Without a signed-in user this is 0. It only decides which bubbles count as mine.
    val me = controller.user.collectAsState().value?.id ?: 0
    val scope = rememberCoroutineScope()
    // A non-empty list opens the gallery strip above the messages, and Close empties it again.
    var gallery by remember { mutableStateOf<List<MediaGalleryItem>>(emptyList()) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (contact != null) {
                // The contact is looked up again across all contact groups, so the name and
                // presence follow socket updates. If the contact is gone from the map, the passed
                // copy is shown.
                val live = controller.socket.contacts.collectAsState().value.values.flatten().firstOrNull { it.id == contact.id } ?: contact
                Column(Modifier.weight(1f)) {
                    Text(live.displayName, style = MaterialTheme.typography.titleMedium)
                    Text(live.presenceLabel, style = MaterialTheme.typography.bodySmall)
                }
                TextButton(onClick = { controller.startCall(live, video = false) }) { Text("Voice call") }
                TextButton(onClick = { controller.startCall(live, video = true) }) { Text("Video call") }
                TextButton(onClick = { controller.socket.buzz(live.id) }) { Text("Buzz") }
                TextButton(onClick = { controller.clearChat(live.id) }) { Text("Clear chat") }
            } else if (room != null) {
                // The socket's group-call map is keyed by room id; null means no call is known for
                // this room.
                val active = controller.socket.roomGroupCalls.collectAsState().value[room.id]
                Text("# ${room.name}", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                if (active != null) {
                    Text("Group ${active.callType} call active")
                    // Joining opens the group-call page for the existing callId with autoJoin,
                    // using the call's own type.
                    TextButton(onClick = {
                        openPage(WebAuthBridge.groupCallUrl(room.id, room.name, active.callType, callId = active.callId, autoJoin = true))
                    }) { Text("Join call") }
                    // Hide only drops the socket's record of the call, so the header goes back to
                    // offering "Start group call".
                    TextButton(onClick = { controller.socket.clearRoomGroupCall(room.id) }) { Text("Hide") }
                } else {
                    // A new group call from here always starts as audio, with this user as host.
                    TextButton(onClick = { openPage(WebAuthBridge.groupCallUrl(room.id, room.name, "audio", host = true)) }) {
                        Text("Start group call")
                    }
                }
            }
        }
        HorizontalDivider()
        if (gallery.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                LazyRow(Modifier.weight(1f).height(260.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(gallery) { RemoteImage(it.url, Modifier.size(250.dp), ContentScale.Fit, 8.dp) }
                }
                TextButton(onClick = { gallery = emptyList() }) { Text("Close") }
            }
        }
        val listState = rememberLazyListState()
        // Keyed on the message count, so it scrolls to the last item on first load and whenever a
        // message is added or removed, but not when a body changes.
        LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1) }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp), listState) {
            // Messages are keyed by clientMessageId when they have one, otherwise by "id:" plus
            // the server id. The prefix keeps the two kinds of key apart. Opening a gallery runs
            // galleryFor in this composition's scope, because it suspends while resolving each
            // item.
            items(messages, key = { it.clientMessageId ?: "id:${it.id}" }) { msg ->
                MessageBubble(controller, msg, me, room != null) { scope.launch { gallery = controller.galleryFor(msg) } }
            }
        }
        Composer(controller, contact, room)
    }
}

/**
 * Draws one message: bubbles whose fromId equals me sit on the right in the primary colour, all
 * others on the left. Its content is chosen by the message kind.
 */
@Composable
private fun MessageBubble(controller: DesktopController, msg: ChatMessage, me: Int, inRoom: Boolean, openGallery: () -> Unit) {
    val mine = msg.fromId == me
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        Surface(
            color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            shape = RoundedCornerShape(10.dp),
            modifier = Modifier.widthIn(max = 460.dp),
        ) {
            Column(Modifier.padding(8.dp)) {
                // Only in rooms, and only for other people's messages, is the sender shown, as
                // "User <id>" when there is no name.
                if (inRoom && !mine) Text(msg.fromName ?: "User ${msg.fromId}", style = MaterialTheme.typography.labelMedium)
                val label = MessageFormatting.displayLabel(msg, me)
                // The first matching kind wins, so the order of these branches decides how a
                // message that matches several kinds is drawn.
                when {
                    msg.isCallLog -> Text("${MessageFormatting.callLogIcon(msg)} $label")
                    msg.isImage -> {
                        // Starts as null, so RemoteImage gets null until resolveMedia finishes. If
                        // resolution returns null, it stays null. A changed id or body resolves it
                        // again.
                        val shown by produceState<String?>(null, msg.id, msg.body) { value = controller.resolveMedia(msg)?.displayUrl }
                        RemoteImage(shown, Modifier.size(220.dp), ContentScale.Fit, 8.dp)
                    }
                    msg.isAlbum -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(label)
                        TextButton(onClick = openGallery) { Text("Open gallery") }
                    }
                    msg.isFile || msg.isVoice -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(label)
                        TextButton(onClick = { controller.openMedia(msg) }) { Text(if (msg.isVoice) "Play" else "Open") }
                    }
                    msg.isLocation -> {
                        val loc = MessageFormatting.parseLocation(msg.body)
                        Text(label)
                        // Coordinates show four decimals, e.g. 12.345678 becomes 12.3457. A
                        // missing label leaves only the parenthesised pair.
                        if (loc != null) Text("${loc.label ?: ""} (${"%.4f".format(loc.lat)}, ${"%.4f".format(loc.lng)})")
                    }
                    // After the typed kinds: their JSON bodies look like sticker JSON too.
                    msg.isSticker -> {
                        val url = MessageFormatting.parseStickerUrl(msg.body)
                        // Emoji stickers are drawn as 40sp text. If no emoji can be taken from the
                        // URL, the message label is shown instead; other stickers load as images.
                        if (MediaUrl.isEmojiSticker(url)) Text(MediaUrl.emojiFromStickerUrl(url) ?: label, fontSize = 40.sp)
                        else RemoteImage(url, Modifier.size(120.dp), ContentScale.Fit)
                    }
                    else -> Text(label)
                }
                // For an ISO timestamp, replacing the T and keeping 16 characters leaves the date
                // with hours and minutes. With no timestamp, a negative (optimistic) id shows
                // "sending…", and anything else shows nothing.
                Text(
                    msg.createdAt?.replace('T', ' ')?.take(16) ?: if (msg.id < 0) "sending…" else "",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * The input row: attachments go into a draft that is sent with an optional caption, stickers come
 * from a grid of all packs, and text goes to the room or the contact. Location and voice are
 * offered only in direct chats.
 */
@Composable
private fun Composer(controller: DesktopController, contact: ContactBuddy?, room: RoomInfo?) {
    // Keyed on the contact and room ids, so switching chats starts with an empty text field.
    var text by remember(contact?.id, room?.id) { mutableStateOf("") }
    var draft by remember { mutableStateOf<PendingMediaDraft?>(null) }
    var pickSticker by remember { mutableStateOf(false) }
    val recording by controller.recording.collectAsState()
    val packs by controller.stickers.collectAsState()
    if (pickSticker) {
        val all = packs.flatMap { it.stickers }
        // The grid flattens every pack's stickers into one list. Tapping a sticker sends its URL
        // to the open chat or room and closes the picker.
        val cell = StickerGridItem(all) { controller.sendStickerTo(it.url); pickSticker = false }
        LazyVerticalGrid(GridCells.Adaptive(72.dp), Modifier.fillMaxWidth().height(160.dp).background(MaterialTheme.colorScheme.surfaceVariant)) {
            // The grid is built by index. Each cell calls the StickerGridItem content with this
            // item scope and the index into all.
            items(all.size) { cell.invoke(this, it) }
        }
    }
    draft?.let { d ->
        Surface(color = MaterialTheme.colorScheme.secondaryContainer, modifier = Modifier.fillMaxWidth()) {
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(d.files.joinToString { it.name }, Modifier.weight(1f))
                // Editing the caption replaces the draft with a copy, so the Send button always
                // sees the latest caption.
                OutlinedTextField(d.caption, { draft = d.copy(caption = it) }, Modifier.weight(1f), placeholder = { Text("Caption") })
                // The draft is cleared at once. sendMedia runs in the background, and its failures
                // appear as the controller's action error.
                Button(onClick = { controller.sendMedia(d); draft = null }) { Text("Send") }
                TextButton(onClick = { draft = null }) { Text("Cancel") }
            }
        }
    }
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // A cancelled dialog returns no files, which leaves any existing draft as it was.
        TextButton(onClick = { chooseFiles().takeIf { it.isNotEmpty() }?.let { draft = PendingMediaDraft(it) } }) { Text("Attach") }
        TextButton(onClick = { pickSticker = !pickSticker }) { Text("Sticker") }
        if (contact != null) {
            TextButton(onClick = { controller.sendLocation(contact.id) }) { Text("Location") }
            // Toggles recording. startVoiceRecording keeps reading until stopVoiceRecording is
            // called, then uploads and sends the clip.
            TextButton(onClick = { if (recording) controller.stopVoiceRecording() else controller.startVoiceRecording() }) {
                Text(if (recording) "Stop ●" else "Voice")
            }
        }
        OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text("Message") })
        Button(onClick = {
            if (text.isNotBlank()) {
                // A room takes precedence over a contact. With neither, nothing is sent, but the
                // field is still cleared. Blank text is ignored and stays in the field.
                if (room != null) controller.sendRoomText(text) else contact?.let { controller.sendText(it.id, text) }
                text = ""
            }
        }) { Text("Send") }
    }
}

/** The 1:1 call: Accept/Decline while ringing, then state, mute, video, hang up and frames. */
@Composable
fun CallPanel(controller: DesktopController) {
    // Without a call session the panel draws nothing and reads none of the WebRTC state.
    val call = controller.socket.callSession.collectAsState().value ?: return
    val status by controller.webrtc.statusText.collectAsState()
    val error by controller.webrtc.error.collectAsState()
    val muted by controller.webrtc.muted.collectAsState()
    val video by controller.webrtc.videoEnabled.collectAsState()
    val local by controller.webrtc.localFrame.collectAsState()
    val remote by controller.webrtc.remoteFrame.collectAsState()
    Surface(color = MaterialTheme.colorScheme.tertiaryContainer, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(8.dp)) {
            Text(
                "${if (call.incoming) "Incoming" else "Call with"} ${call.peerName} · ${call.callType}",
                style = MaterialTheme.typography.titleMedium,
            )
            // Joins the non-null parts with " · " and leaves out a blank WebRTC status. For
            // example, state "connected" with no status line, blank status and no error shows just
            // "connected".
            Text(listOfNotNull(call.state, call.statusLine, status.ifBlank { null }, error).joinToString(" · "))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Accept and Decline appear only for an incoming call that is still ringing. Every
                // other state shows the in-call controls.
                if (call.incoming && call.state == "ringing") {
                    Button(onClick = controller::acceptCall) { Text("Accept") }
                    Button(onClick = controller::declineCall) { Text("Decline") }
                } else {
                    TextButton(onClick = controller.webrtc::toggleMute) { Text(if (muted) "Unmute" else "Mute") }
                    // The video toggle exists only for video calls; audio calls get mute and hang
                    // up.
                    if (call.callType == "video") TextButton(onClick = controller.webrtc::toggleVideo) { Text(if (video) "Video off" else "Video on") }
                    Button(onClick = controller::endCall) { Text("Hang up") }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each frame is drawn only once the WebRTC manager has produced one, remote larger
                // than local.
                remote?.let { Image(it, "Remote video", Modifier.size(320.dp, 240.dp)) }
                local?.let { Image(it, "Local video", Modifier.size(160.dp, 120.dp)) }
            }
        }
    }
}
