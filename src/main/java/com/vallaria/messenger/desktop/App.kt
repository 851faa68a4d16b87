package com.vallaria.messenger.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.window.FrameWindowScope

@Composable
fun FrameWindowScope.App() {
    val controller = remember { DesktopController() }
    val nav = remember { AppNav() }
    LaunchedEffect(Unit) {
        controller.onSignedOut = nav::goLinking
        DesktopNotifications.attachWindow(window) {
            window.isVisible = true
            window.toFront()
            window.requestFocus()
        }
    }
}
