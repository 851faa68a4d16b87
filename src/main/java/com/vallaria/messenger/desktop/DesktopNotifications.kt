/*
 * Tracks whether the attached window has focus and, when it does not (or when forced, and always
 * for calls), shows a tray balloon and records the action to route to. The tray icon is built
 * lazily once, under a lock, and any click on it takes the pending action or falls back to
 * FocusApp, raises the window, then calls the handler. Focus starts true, so until attachWindow
 * runs and the window loses focus, only calls and forced DM or room notices appear.
 */
package com.vallaria.messenger.desktop

import java.awt.Color
import java.awt.Image
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import java.awt.Window
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import javax.imageio.ImageIO

/**
 * System tray notifications shown while the app window is not focused.
 * Clicking the tray icon or message brings YOYO to front and routes to the DM, room or call.
 */
object DesktopNotifications {
    /**
     * Each case but FocusApp carries the id the handler should open.
     */
    sealed class Action {
        data class OpenDm(val peerId: Int) : Action()
        data class OpenRoom(val roomId: Int) : Action()
        data class OpenCall(val peerId: Int) : Action()
        data object FocusApp : Action()
    }

    private val focused = AtomicBoolean(true)
    private val trayIcon = AtomicReference<TrayIcon?>(null)
    /**
     * Only the latest notice's action is kept; a newer show overwrites it, so a click routes to
     * the most recent notice.
     */
    private val pendingAction = AtomicReference<Action?>(null)
    private var onAction: ((Action) -> Unit)? = null
    private var bringToFront: (() -> Unit)? = null

    fun isWindowFocused(): Boolean = focused.get()

    fun setActionHandler(handler: (Action) -> Unit) {
        onAction = handler
    }

    fun attachWindow(window: Window, bringFront: () -> Unit) {
        bringToFront = bringFront
        window.addWindowFocusListener(object : WindowAdapter() {
            override fun windowGainedFocus(e: WindowEvent) {
                focused.set(true)
            }

            override fun windowLostFocus(e: WindowEvent) {
                focused.set(false)
            }
        })
        window.addWindowListener(object : WindowAdapter() {
            // Minimizing counts as unfocused even without a focus-lost event, and restoring counts
            // as focused.
            override fun windowIconified(e: WindowEvent) = focused.set(false)

            override fun windowDeiconified(e: WindowEvent) = focused.set(true)
        })
        // Created here so the icon is already in the tray before the first notice.
        ensureTray()
    }

    fun dispose() {
        // getAndSet makes a second dispose a no-op; a later show would build a new icon.
        val icon = trayIcon.getAndSet(null) ?: return
        runCatching {
            if (SystemTray.isSupported()) {
                SystemTray.getSystemTray().remove(icon)
            }
        }
    }

    fun notifyDm(peerId: Int, title: String, body: String, force: Boolean = false) {
        if (!force && isWindowFocused()) return
        show("YOYO · $title", body, TrayIcon.MessageType.INFO, Action.OpenDm(peerId))
    }

    fun notifyRoom(roomId: Int, title: String, body: String, force: Boolean = false) {
        if (!force && isWindowFocused()) return
        show("YOYO · $title", body, TrayIcon.MessageType.INFO, Action.OpenRoom(roomId))
    }

    fun notifyIncomingCall(peerId: Int, peerName: String, callType: String) {
        // Any other callType, including empty, is shown as a voice call.
        val kind = if (callType.equals("video", ignoreCase = true)) "Video call" else "Voice call"
        show(
            title = "YOYO · Incoming $kind",
            body = "$peerName is calling…",
            type = TrayIcon.MessageType.WARNING,
            action = Action.OpenCall(peerId),
        )
    }

    private fun show(title: String, body: String, type: TrayIcon.MessageType, action: Action) {
        // Stored before the tray check, so the action is recorded even if no icon can be made.
        pendingAction.set(action)
        val icon = ensureTray() ?: return
        runCatching {
            // Title is cut to 64 chars and body to 180; a 200-char body shows its first 180.
            icon.displayMessage(title.take(64), body.take(180), type)
        }
    }

    private fun ensureTray(): TrayIcon? {
        // Checked without the lock, then again inside it, so two threads cannot add two icons.
        trayIcon.get()?.let { return it }
        if (!SystemTray.isSupported()) return null
        synchronized(this) {
            trayIcon.get()?.let { return it }
            return try {
                // Returning null leaves trayIcon unset, so the next call retries; a thrown
                // exception gives null the same way.
                val image = loadTrayImage() ?: return null
                TrayIcon(image, Config.APP_NAME).apply {
                    isImageAutoSize = true
                    addActionListener {
                        firePendingOrFocus()
                    }
                    addMouseListener(object : MouseAdapter() {
                        override fun mouseClicked(e: MouseEvent) {
                            // Always true, so single and double clicks both route; a second click
                            // finds no pending action and only focuses the app.
                            if (e.clickCount >= 1) {
                                firePendingOrFocus()
                            }
                        }
                    })
                }.also {
                    SystemTray.getSystemTray().add(it)
                    trayIcon.set(it)
                }
            } catch (e: Exception) {
                null
            }
        }
    }

    private fun firePendingOrFocus() {
        // Each action is delivered at most once; later clicks fall back to FocusApp.
        val action = pendingAction.getAndSet(null) ?: Action.FocusApp
        bringToFront?.invoke()
        onAction?.invoke(action)
    }

    private fun loadTrayImage(): Image? {
        val paths = listOf("/icon.png", "/icon.ico")
        for (p in paths) {
            // The first resource found wins; if ImageIO returns null for its bytes,
            // Toolkit.createImage is tried on the same bytes.
            javaClass.getResourceAsStream(p)?.use { stream ->
                val bytes = stream.readBytes()
                return ImageIO.read(bytes.inputStream())
                    ?: Toolkit.getDefaultToolkit().createImage(bytes)
            }
        }
        // Fallback: plain rounded square when no icon resource is bundled
        val size = 16
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.color = Color(0x5C, 0x2D, 0x91)
        // The 16-pixel square is scaled to the tray's size because isImageAutoSize is set.
        g.fillRoundRect(0, 0, size, size, 4, 4)
        g.dispose()
        return img
    }
}
