package com.cynoro.client.desktop

import java.awt.Frame
import javax.swing.SwingUtilities

/**
 * Brings the registered desktop [window] to the front from outside the Compose tree, e.g. from
 * a [TrayNotifier] click. All mutation happens on the EDT via `SwingUtilities.invokeLater`,
 * since calls can originate on any thread.
 */
object WindowFront {
    @Volatile
    var window: Frame? = null

    fun bring() {
        // Captures the frame now, so reassigning window later doesn't change the queued action;
        // nothing is registered means no-op.
        val frame = window ?: return
        SwingUtilities.invokeLater {
            // Restores a minimized frame first so toFront can show it.
            if (frame.state == Frame.ICONIFIED) frame.state = Frame.NORMAL
            frame.isVisible = true
            frame.toFront()
            frame.requestFocus()
        }
    }
}
