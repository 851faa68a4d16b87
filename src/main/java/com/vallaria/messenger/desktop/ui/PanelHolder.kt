package com.vallaria.messenger.desktop.ui

import javafx.beans.value.ChangeListener
import javafx.concurrent.Worker
import javafx.embed.swing.JFXPanel
import javafx.scene.Scene
import javafx.scene.web.WebView

import javax.swing.JPanel

class PanelHolder {

    var swingPanel: JPanel? = null
    var jfxPanel: JFXPanel? = null

    private var webView: WebView? = null
    private var loadedUrl: String? = null
    private var stateListener: ChangeListener<Worker.State>? = null

    fun ensureWebView(targetUrl: String, authScript: String?) {
        val jfx = jfxPanel ?: return
        // Same URL with an existing view means nothing to reload; loadedUrl is set before loading,
        // so a repeat call returns here.
        if (loadedUrl == targetUrl && webView != null) return

        loadedUrl = targetUrl
        val view = webView ?: WebView().also {
            webView = it
            jfx.scene = Scene(it)
        }
        val engine = view.engine
        engine.isJavaScriptEnabled = true

        // The blank page navigates to the target. The blank page's storage is not the target's
        // (it throws there), so the auth script runs once on the loaded target, which then reloads
        // to read it.
        var injected = false
        val stateListener = ChangeListener<Worker.State> { _, _, newState ->
            if (newState != Worker.State.SUCCEEDED) return@ChangeListener
            val loc = engine.location ?: ""
            // Only the blank page triggers navigation, and the target reloads once, so it never
            // reloads in a loop.
            if (loc == "about:blank") {
                engine.load(targetUrl)
            } else if (!injected && !authScript.isNullOrBlank()) {
                injected = true
                runCatching { engine.executeScript(authScript) }
                engine.reload()
            }
        }
        // The listener of an earlier target is removed, so it cannot load its stale URL too.
        this.stateListener?.let { engine.loadWorker.stateProperty().removeListener(it) }
        this.stateListener = stateListener
        engine.loadWorker.stateProperty().addListener(stateListener)
        engine.load("about:blank")
    }

    fun dispose() {
        webView?.engine?.load(null)
        webView = null
        loadedUrl = null
    }
}
