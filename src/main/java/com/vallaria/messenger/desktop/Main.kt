/*
 * Starts the desktop app: JavaFX is prepared and kept alive with no windows, the system Swing look
 * and feel is tried, an icon is loaded, then one Compose window shows App.
 */
package com.vallaria.messenger.desktop

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.res.useResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.Window
import com.vallaria.messenger.desktop.ui.JavaFxSupport
import javafx.application.Platform
import javax.swing.UIManager

fun main() {
    JavaFxSupport.ensureStarted()
    // JavaFX does not exit when its last window is closed.
    Platform.setImplicitExit(false)
    // Any failure is ignored, and the default look and feel stays.
    try {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
    } catch (_: Exception) {
    }
    // If icon.png is missing or can't be decoded, the icon is null and the window gets the default
    // icon.
    val appIcon = runCatching {
        BitmapPainter(
            useResource("icon.png") { loadImageBitmap(it) },
        )
    }.getOrNull()

    application {
        val windowState = rememberWindowState(width = 1180.dp, height = 760.dp)
        Window(
            onCloseRequest = {
                DesktopNotifications.dispose()
                exitApplication()
            },
            state = windowState,
            visible = true,
            title = Config.APP_NAME,
            icon = appIcon,
        ) {
            App()
        }
    }
}
