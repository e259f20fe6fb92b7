package com.cynoro.client.desktop

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/** The org.freedesktop.Notifications D-Bus interface. */
@DBusInterfaceName("org.freedesktop.Notifications")
interface FreedesktopNotifications : DBusInterface {
    /**
     * Method names match the D-Bus member names exactly, hence the capitals. The hints map keeps
     * its exact JVM type (no `? extends` wildcard), which D-Bus marshals as `a{sv}`.
     */
    @Suppress("LongParameterList")
    fun Notify(
        appName: String,
        replacesId: UInt32,
        appIcon: String,
        summary: String,
        body: String,
        actions: Array<String>,
        hints: Map<String, @JvmSuppressWildcards Variant<*>>,
        expireTimeout: Int,
    ): UInt32

    fun CloseNotification(id: UInt32)

    /**
     * Constructor arguments follow the signal's own argument order: id, then action key.
     */
    class ActionInvoked(path: String, val id: UInt32, val actionKey: String) :
        DBusSignal(path, id, actionKey)

    /**
     * Arguments in signal order: id, then reason.
     */
    class NotificationClosed(path: String, val id: UInt32, val reason: UInt32) :
        DBusSignal(path, id, reason)
}
