/*
 * Builds the signed-in window as two columns: a 320dp side column with the own-user header, tab
 * buttons, Mail and Profile links and either the room list or the contact list, and a main column
 * with notices, the call panel and the active view. Two pieces of local state drive the main
 * column: tab picks the list and panel, and page, when non-null, holds a URL that replaces the
 * whole view with an embedded WebPage. Contacts, rooms, selection and unread counts come from
 * StateFlows on DesktopController and its socket, collected as Compose state so any change
 * redraws. Opening an item from a list clears page, so the chat shows instead of a web page.
 */
package com.vallaria.messenger.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.vallaria.messenger.desktop.ui.JavaFxSupport
import com.vallaria.messenger.desktop.ui.PanelHolder
import java.awt.BorderLayout
import javafx.embed.swing.JFXPanel
import javax.swing.JPanel

/**
 * ThenByNameComparator asks its base first, and that base asks PinnedFirstComparator first. The
 * order is therefore PinnedFirstComparator, then newest lastMessageAt, then case-insensitive
 * display name. It is built once at file level and shared by every ContactList.
 */
private val contactOrder = ThenByNameComparator(ThenByNewestMessageComparator(PinnedFirstComparator()))

/** The signed-in screen: own user and lists on the left, the open chat, room or page on the right. */
@Composable
fun MessengerScreen(controller: DesktopController) {
    // Keyed on Unit, so controller.start() runs once when the screen enters composition and not on
    // each recomposition.
    LaunchedEffect(Unit) { controller.start() }
    // Holds one of the four tab labels; the left column shows the room list only for "Rooms".
    var tab by remember { mutableStateOf("Chats") }
    // A non-null URL here makes the embedded web page take the whole main column, whatever the
    // tab.
    var page by remember { mutableStateOf<String?>(null) }
    val mailEnabled by controller.socket.yoyoMailEnabled.collectAsState()
    val mailUnread by controller.socket.mailUnread.collectAsState()
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(320.dp).fillMaxHeight().background(MaterialTheme.colorScheme.surfaceVariant).padding(8.dp)) {
            OwnUserHeader(controller)
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                listOf("Chats", "Rooms", "Stories", "Devices").forEach { name ->
                    TextButton(onClick = { tab = name; page = null }) {
                        Text(name, fontWeight = if (tab == name) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
            Row {
                // The Mail button appears only while the socket reports mail as enabled.
                if (mailEnabled) TextButton(onClick = { page = WebAuthBridge.mailUrl() }) { Text("Mail ($mailUnread)") }
                TextButton(onClick = { page = WebAuthBridge.profileUrl() }) { Text("Profile") }
            }
            HorizontalDivider()
            // Stories and Devices also fall into else, so they keep the contact list on the left.
            when (tab) {
                "Rooms" -> RoomList(controller) { page = null }
                else -> ContactList(controller) { page = null }
            }
        }
        Column(Modifier.weight(1f).fillMaxHeight()) {
            Notices(controller) { page = it }
            CallPanel(controller)
            val contact by controller.selectedContact.collectAsState()
            val room by controller.selectedRoom.collectAsState()
            // A chat or room opened from a notification shows on its own tab.
            LaunchedEffect(contact, room) {
                // The contact is checked first, so if both are selected Chats wins; when both are
                // null the tab is left unchanged.
                if (contact != null) tab = "Chats" else if (room != null) tab = "Rooms"
            }
            // Copied into a local val so the smart cast to non-null holds in the when, and the
            // lambdas below capture a fixed URL rather than the delegated var.
            val url = page
            when {
                // key(url) gives each URL its own composition, so a new URL disposes the previous
                // page and its DisposableEffect and builds a fresh one.
                url != null -> key(url) {
                    // The Mail page may have read mail, so the count is fetched again once it closes.
                    DisposableEffect(Unit) { onDispose { if (url == WebAuthBridge.mailUrl()) controller.refreshMailUnread() } }
                    // Closing any web page clears page; if a room is selected at that moment,
                    // requestRoomGroupCall is also sent for its id.
                    WebPage(url) {
                        page = null
                        room?.let { controller.socket.requestRoomGroupCall(it.id) }
                    }
                }
                // Branch order matters: a page beats every tab, Stories and Devices beat any
                // selection, a room shows only on Rooms and a contact only on Chats. For example,
                // a selected contact with tab on Rooms and no room falls through to "Choose a
                // chat".
                tab == "Stories" -> StoriesPanel(controller)
                tab == "Devices" -> DevicesPanel(controller)
                room != null && tab == "Rooms" -> ChatPanel(controller, null, room) { page = it }
                contact != null && tab == "Chats" -> ChatPanel(controller, contact, null) { page = it }
                else -> Box(Modifier.fillMaxSize(), Alignment.Center) { Text("Choose a chat") }
            }
        }
    }
}

/**
 * Shows the own name and status, a status menu, Sign out and an editable status message.
 */
@Composable
private fun OwnUserHeader(controller: DesktopController) {
    val user by controller.user.collectAsState()
    val statusLabel by controller.socket.statusLabel.collectAsState()
    var menu by remember { mutableStateOf(false) }
    // Keyed on the server's statusMessage, so the field resets to that value whenever it changes,
    // dropping unsent edits; a null message becomes "".
    var message by remember(user?.statusMessage) { mutableStateOf(user?.statusMessage ?: "") }
    Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(user?.displayName ?: "", style = MaterialTheme.typography.titleMedium)
                Text(
                    listOfNotNull(user?.status ?: "available", statusLabel.ifBlank { null }).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Box {
                TextButton(onClick = { menu = true }) { Text("Status") }
                DropdownMenu(menu, { menu = false }) {
                    listOf("available", "away", "busy", "invisible").forEach { s ->
                        DropdownMenuItem({ Text(s) }, { menu = false; controller.setStatus(s, message) })
                    }
                }
            }
            TextButton(onClick = controller::signOut) { Text("Sign out") }
        }
        OutlinedTextField(
            message, { message = it }, Modifier.fillMaxWidth(), singleLine = true,
            placeholder = { Text("Status message") },
            trailingIcon = { TextButton(onClick = { controller.setStatus(user?.status ?: "available", message) }) { Text("Set") } },
        )
    }
}

/**
 * Search box and results on top, then one merged, ordered list of all contact groups.
 */
@Composable
private fun ContactList(controller: DesktopController, onOpen: () -> Unit) {
    val groups by controller.socket.contacts.collectAsState()
    val unread by controller.unread.collectAsState()
    val results by controller.searchResults.collectAsState()
    val selected by controller.selectedContact.collectAsState()
    var query by remember { mutableStateOf("") }
    OutlinedTextField(
        query, { query = it }, Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("Find people") },
        trailingIcon = { TextButton(onClick = { controller.search(query) }) { Text("Search") } },
    )
    results.forEach { u ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("${u.displayName} (${u.yahooId})", Modifier.weight(1f))
            TextButton(onClick = { controller.socket.addContact(u.yahooId) }) { Text("Add") }
        }
    }
    // A contact in several groups appears once, because distinctBy keeps the first copy by id.
    // Sorting before partition keeps contactOrder inside each half. For example, active [A, B] and
    // archived [C] give the list A, B, C, with the header above C.
    val (archived, active) = groups.values.flatten().distinctBy { it.id }.sortedWith(contactOrder).partition { it.archived }
    LazyColumn(Modifier.fillMaxSize()) {
        // Ids are unique after distinctBy, as the LazyColumn key requires.
        items(active + archived, key = { it.id }) { c ->
            if (c.archived && c == archived.first()) Text("Archived", style = MaterialTheme.typography.labelSmall)
            // A contact with no unread entry shows 0, and selection is matched by id.
            ContactRow(controller, c, unread[c.id] ?: 0, c.id == selected?.id) { controller.openChat(c); onOpen() }
        }
    }
}

@Composable
private fun ContactRow(controller: DesktopController, c: ContactBuddy, unread: Int, selected: Boolean, onClick: () -> Unit) {
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .background(if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent).padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Green dot when online, grey otherwise.
        Box(Modifier.size(10.dp).clip(CircleShape).background(if (c.isOnline) Color(0xFF2E9E44) else Color(0xFF9E9E9E)))
        Column(Modifier.weight(1f).padding(start = 8.dp)) {
            Text((if (c.pinned) "📌 " else "") + c.displayName + (if (c.muted) " 🔕" else ""), fontWeight = FontWeight.SemiBold)
            Text(c.presenceLabel, style = MaterialTheme.typography.labelSmall)
            Text(c.listPreview, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (unread > 0) Badge { Text("$unread") }
        Box {
            TextButton(onClick = { menu = true }) { Text("⋮") }
            DropdownMenu(menu, { menu = false }) {
                // Each item flips just its own flag from the value the row currently shows and
                // passes only that preference.
                DropdownMenuItem({ Text(if (c.pinned) "Unpin" else "Pin") }, { menu = false; controller.setContactPrefs(c, pinned = !c.pinned) })
                DropdownMenuItem({ Text(if (c.muted) "Unmute" else "Mute") }, { menu = false; controller.setContactPrefs(c, muted = !c.muted) })
                DropdownMenuItem({ Text(if (c.archived) "Unarchive" else "Archive") }, { menu = false; controller.setContactPrefs(c, archived = !c.archived) })
                // Block and Unblock are both offered whatever the contact's current state.
                DropdownMenuItem({ Text("Block") }, { menu = false; controller.blockContact(c, true) })
                DropdownMenuItem({ Text("Unblock") }, { menu = false; controller.blockContact(c, false) })
                DropdownMenuItem({ Text("Remove") }, { menu = false; controller.removeContact(c) })
            }
        }
    }
}

/**
 * Lists rooms in the order the socket gives them and highlights the selected room by id.
 */
@Composable
private fun RoomList(controller: DesktopController, onOpen: () -> Unit) {
    val rooms by controller.socket.rooms.collectAsState()
    val selected by controller.selectedRoom.collectAsState()
    LazyColumn(Modifier.fillMaxSize()) {
        items(rooms, key = { it.id }) { r ->
            Row(
                Modifier.fillMaxWidth().clickable { controller.openRoom(r); onOpen() }
                    .background(if (r.id == selected?.id) MaterialTheme.colorScheme.primaryContainer else Color.Transparent).padding(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("# ${r.name}", fontWeight = FontWeight.SemiBold)
                    Text("${r.category} · ${r.memberCount} members", style = MaterialTheme.typography.labelSmall)
                }
                // The unread badge is hidden at zero.
                if (r.unreadCount > 0) Badge { Text("${r.unreadCount}") }
            }
        }
    }
}

/** Toasts, action errors and the group-call invite banner. */
@Composable
private fun Notices(controller: DesktopController, openPage: (String) -> Unit) {
    val toast by controller.socket.toast.collectAsState()
    val error by controller.actionError.collectAsState()
    val invite by controller.socket.groupInvite.collectAsState()
    // The invite banner shows only while the socket holds a group invite.
    invite?.let { inv ->
        Surface(color = MaterialTheme.colorScheme.tertiaryContainer, modifier = Modifier.fillMaxWidth()) {
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${inv.hostName} · group ${inv.callType} call", Modifier.weight(1f))
                Button(onClick = {
                    val room = controller.socket.rooms.value.firstOrNull { it.id == inv.roomId }
                    openPage(WebAuthBridge.groupCallUrl(inv.roomId, room?.name, inv.callType, callId = inv.callId, autoJoin = true, direct = inv.roomId == null))
                    controller.socket.clearGroupInvite()
                }) { Text("Join") }
                TextButton(onClick = controller.socket::clearGroupInvite) { Text("Dismiss") }
            }
        }
    }
    // Builds up to two (text, clear) pairs, toast first and then action error, skipping null ones;
    // each gets its own bar, whose OK calls the matching clear function.
    listOfNotNull(toast?.let { it to controller.socket::clearToast }, error?.let { it to controller::clearActionError }).forEach { (text, clear) ->
        Surface(color = MaterialTheme.colorScheme.secondaryContainer, modifier = Modifier.fillMaxWidth()) {
            Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(text, Modifier.weight(1f))
                TextButton(onClick = clear) { Text("OK") }
            }
        }
    }
}

/** An embedded web page (mail, profile, group call) with the desktop session handed to it. */
@Composable
fun WebPage(url: String, onClose: () -> Unit) {
    // Remembered so recompositions keep the same holder; the SwingPanel factory fills in its
    // panels.
    val holder = remember { PanelHolder() }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title is the last path segment before any query, e.g. "/app/mail?x=1" shows
            // "mail".
            Text(url.substringBefore('?').substringAfterLast('/'), Modifier.weight(1f).padding(8.dp))
            TextButton(onClick = onClose) { Text("Close") }
        }
        SwingPanel(
            modifier = Modifier.fillMaxSize(),
            factory = {
                JavaFxSupport.ensureStarted()
                val jfx = JFXPanel().also { holder.jfxPanel = it }
                JPanel(BorderLayout()).apply { add(jfx) }.also { holder.swingPanel = it }
            },
        )
    }
    // WebView work is posted to the JavaFX thread and reruns if url changes, handing the auth
    // injection script along with the URL.
    LaunchedEffect(url) { JavaFxSupport.runLater { holder.ensureWebView(url, WebAuthBridge.authInjectionScript()) } }
    // The holder is disposed on the JavaFX thread when the page leaves composition.
    DisposableEffect(Unit) { onDispose { JavaFxSupport.runLater { holder.dispose() } } }
}
