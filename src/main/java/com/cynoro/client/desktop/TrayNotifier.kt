package com.cynoro.client.desktop

import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BufferedImage

/**
 * Notifies through a system tray icon's messages. There are no buttons; clicking runs the click action of the most
 * recent notification.
 */
class TrayNotifier private constructor(private val icon: TrayIcon) : DesktopNotifier {

    /**
     * show writes this on the caller's thread, and the action listener reads it on the AWT event
     * thread.
     */
    @Volatile
    private var latestClick: (() -> Unit)? = null

    init {
        icon.addActionListener { latestClick?.invoke() }
    }

    override fun show(key: String, notification: DesktopNotification) {
        latestClick = notification.onClick
        icon.displayMessage(notification.title, notification.body, TrayIcon.MessageType.INFO)
    }

    /** A tray message can't be recalled. */
    override fun close(key: String) = Unit

    companion object {
        private const val ICON_SIZE = 16

        /**
         * @throws IllegalStateException when there is no system tray.
         */
        fun install(): TrayNotifier {
            check(SystemTray.isSupported()) { "No system tray" }
            // A blank, transparent 16×16 image; auto-size scales it to fit the tray.
            val trayIcon = TrayIcon(BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB), "Cynoro")
            trayIcon.isImageAutoSize = true
            SystemTray.getSystemTray().add(trayIcon)
            return TrayNotifier(trayIcon)
        }
    }
}
