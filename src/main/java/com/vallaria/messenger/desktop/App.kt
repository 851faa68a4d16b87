/*
 * Runs the window's two screens: App keeps one DesktopController and one AppNav for the life of
 * the composition and shows LinkingScreen or MessengerScreen according to nav.screen. Sign-out
 * sends navigation back to Linking, and a click on a notification brings the window forward.
 * LinkingScreen runs controller.linkDevice, which publishes the link session on linkSession while
 * it polls. The screen draws that session's QR image, or its payload text if the image can't be
 * decoded, and calls onLinked when linking returns. On failure it shows the error and a retry
 * button.
 */
package com.vallaria.messenger.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import java.util.Base64
import org.jetbrains.skia.Image as SkiaImage

/** The screens: Linking until a session is stored, then Messenger. */
@Composable
fun FrameWindowScope.App() {
    // remember keeps one controller across recompositions, so its scopes, socket and state flows
    // are not rebuilt on each frame.
    val controller = remember { DesktopController() }
    val nav = remember { AppNav() }
    // Keyed on Unit, so this runs once, when App enters composition, and the callbacks are
    // installed a single time.
    LaunchedEffect(Unit) {
        controller.onSignedOut = nav::goLinking
        // The lambda is what a notification runs to bring the app back: it shows the window,
        // raises it and gives it focus.
        DesktopNotifications.attachWindow(window) {
            window.isVisible = true
            window.toFront()
            window.requestFocus()
        }
    }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            when (nav.screen) {
                AppScreen.Linking -> LinkingScreen(controller, nav::goMessenger)
                AppScreen.Messenger -> MessengerScreen(controller)
            }
        }
    }
}

/** Shows the link QR code (or its payload text) and waits for the phone to approve it. */
@Composable
fun LinkingScreen(controller: DesktopController, onLinked: () -> Unit) {
    var attempt by remember { mutableStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    val link by controller.linkSession.collectAsState()
    // Keyed on attempt: "Start again" increments it, which cancels any running link attempt and
    // starts a new one, so a fresh link session and QR code are created.
    LaunchedEffect(attempt) {
        error = null
        // linkDevice suspends while it polls and returns only once the phone approves. A thrown
        // error becomes the shown message, or a fixed text when the exception has no message.
        runCatching { controller.linkDevice() }
            .onSuccess { onLinked() }
            .onFailure { error = it.message ?: "Could not reach the server" }
    }
    Column(Modifier.fillMaxSize(), Arrangement.spacedBy(16.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) {
        Text("Link this desktop", style = MaterialTheme.typography.headlineMedium)
        // Copied into plain locals so the when branches can smart-cast them. The delegated state
        // properties can't be smart-cast.
        val failed = error
        val session = link
        when {
            failed != null -> {
                Text(failed, color = MaterialTheme.colorScheme.error)
                Button(onClick = { attempt++ }) { Text("Start again") }
            }
            session == null -> CircularProgressIndicator()
            else -> {
                Text("Scan this code with YOYO on your phone")
                // Keyed on the data URL, so the decode runs again only when the server issues a
                // new code.
                val qr = remember(session.qrDataUrl) {
                    // Only the text after "base64," is decoded. Without that marker substringAfter
                    // gives "" and takeIf turns it into null; a bad Base64 string or image also
                    // ends in null through runCatching.
                    session.qrDataUrl?.substringAfter("base64,", "")?.takeIf { it.isNotBlank() }?.let {
                        runCatching { SkiaImage.makeFromEncoded(Base64.getDecoder().decode(it)).toComposeImageBitmap() }.getOrNull()
                    }
                }
                // With no decodable image the raw payload text is shown instead, or nothing if
                // that is null too.
                if (qr != null) Image(qr, "QR code", Modifier.size(260.dp)) else Text(session.qrPayload ?: "")
                Text("Waiting for approval…", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
