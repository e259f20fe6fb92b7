package com.cynoro.client.desktop

/**
 * The seam between [DesktopNotificationPoster] and the OS notification surface.
 */
interface DesktopNotifier {
    /**
     * Toasts are identified by key; close takes a key given to show.
     */
    fun show(key: String, notification: DesktopNotification)
    fun close(key: String)
}
