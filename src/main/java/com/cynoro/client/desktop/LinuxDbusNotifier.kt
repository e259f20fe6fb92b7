package com.cynoro.client.desktop

import java.util.concurrent.ConcurrentHashMap
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * Notifications with action buttons, sent over D-Bus to the session's notification daemon. The click and button
 * handlers are kept per notification id and run when the daemon reports the matching action.
 */
class LinuxDbusNotifier private constructor(
    private val connection: DBusConnection,
    private val service: FreedesktopNotifications,
) : DesktopNotifier {

    /**
     * Maps the caller's key to the daemon id of its current notification, so showing the same key
     * again replaces it instead of stacking.
     */
    private val ids = ConcurrentHashMap<String, UInt32>()

    /** Notification id → action key → the thing to run. */
    private val handlers = ConcurrentHashMap<UInt32, Map<String, () -> Unit>>()

    init {
        // Removing before invoking means each notification runs at most one action; a later click
        // on it finds nothing.
        connection.addSigHandler(FreedesktopNotifications.ActionInvoked::class.java) { signal ->
            handlers.remove(signal.id)?.get(signal.actionKey)?.invoke()
        }
        connection.addSigHandler(FreedesktopNotifications.NotificationClosed::class.java) { signal ->
            handlers.remove(signal.id)
            // Drops the key that pointed at this id, so the next show for that key starts a fresh
            // notification.
            ids.values.remove(signal.id)
        }
    }

    override fun show(key: String, notification: DesktopNotification) {
        // Action keys:
        //  "default" — the notification was clicked
        //  "button-N" — explicit button N was pressed
        val actions = mapOf(DEFAULT_ACTION to ("Open" to notification.onClick)) +
            notification.buttons.mapIndexed { index, button -> "button-$index" to (button.label to button.onClick) }

        val hints: Map<String, Variant<*>> = if (notification.silent) {
            mapOf(SUPPRESS_SOUND to Variant(true))
        } else {
            emptyMap()
        }

        val id = service.Notify(
            APP_NAME,
            ids[key] ?: UInt32(0), // 0 = new; otherwise replace in place
            "",
            notification.title,
            notification.body,
            actions.flatMap { (actionKey, action) -> listOf(actionKey, action.first) }.toTypedArray(),
            hints,
            notification.expireAfter?.inWholeMilliseconds?.toInt() ?: DEFAULT_EXPIRY,
        )
        ids[key] = id
        // Keyed by the returned id, since the signals carry only the id.
        handlers[id] = actions.mapValues { it.value.second }
    }

    override fun close(key: String) {
        ids.remove(key)?.let { service.CloseNotification(it) }
    }

    companion object {
        private const val APP_NAME = "Cynoro"
        private const val DEFAULT_ACTION = "default"

        /** Hint asking the daemon not to play a sound. */
        private const val SUPPRESS_SOUND = "suppress-sound"
        private const val DEFAULT_EXPIRY = -1

        private const val BUS_NAME = "org.freedesktop.Notifications"
        private const val OBJECT_PATH = "/org/freedesktop/Notifications"

        /**
         * @throws org.freedesktop.dbus.exceptions.DBusException when there's no session bus or no daemon
         *   on it. Not caught here.
         */
        fun connect(): LinuxDbusNotifier {
            val connection = DBusConnectionBuilder.forSessionBus().build()
            val service = connection.getRemoteObject(BUS_NAME, OBJECT_PATH, FreedesktopNotifications::class.java)
            return LinuxDbusNotifier(connection, service)
        }
    }
}
