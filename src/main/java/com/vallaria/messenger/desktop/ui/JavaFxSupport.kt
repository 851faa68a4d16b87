/*
 * Starts JavaFX once through a double-checked flag, then queues blocks on the JavaFX thread.
 */
package com.vallaria.messenger.desktop.ui

import java.util.concurrent.atomic.AtomicBoolean

import javafx.application.Platform

object JavaFxSupport {

    private val started = AtomicBoolean(false)

    fun ensureStarted() {
        if (started.get()) return
        synchronized(this) {
            // Rechecked under the lock so that a thread that waited does not start the platform a
            // second time.
            if (started.get()) return
            try {
                Platform.startup { }
            } catch (_: IllegalStateException) {
                // already started elsewhere
            }
            started.set(true)
        }
    }

    fun runLater(block: () -> Unit) {
        ensureStarted()
        Platform.runLater { block() }
    }
}
