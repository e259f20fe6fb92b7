package com.cynoro.client

import com.cynoro.client.core.data.TestClient
import com.cynoro.client.core.data.TestServer
import com.cynoro.client.desktop.DesktopNotification
import com.cynoro.client.desktop.DesktopNotifier
import com.cynoro.client.desktop.desktopModule
import com.cynoro.client.di.appModules
import java.util.concurrent.CopyOnWriteArrayList
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The program's Koin graph as Main joins it: [appModules] and [desktopModule], over the data
 * harness's client (its own folders, no keyring). The harness already loads `dataModule`, the first
 * of [appModules], with its test folders, so only the rest is added. Notifications go to [notifier]
 * instead of the desktop's notification daemon.
 */
fun appClient(
    server: TestServer,
    notifier: RecordingNotifier = RecordingNotifier(),
    overrides: List<Module> = emptyList(),
): TestClient = TestClient(
    server,
    appModules(server.baseUrl).drop(1) + desktopModule + module { single<DesktopNotifier> { notifier } } + overrides,
)

/** Keeps every toast shown, newest last, as the desktop would show them. */
class RecordingNotifier : DesktopNotifier {
    val shown = CopyOnWriteArrayList<Pair<String, DesktopNotification>>()
    val closed = CopyOnWriteArrayList<String>()

    override fun show(key: String, notification: DesktopNotification) {
        shown += key to notification
    }

    override fun close(key: String) {
        closed += key
    }
}
