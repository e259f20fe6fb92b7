/*
 * Starts the desktop client. It claims a single-instance lock in the app data directory, builds
 * the Koin container from the API base URL plus the desktop module, and hands the first
 * command-line argument to email verification. The sync runtime and reminder timer start before
 * the Compose window opens. The window then registers itself with WindowFront and notifies sync
 * each time it gains focus.
 */
package com.cynoro.client

import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.res.useResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.cynoro.client.core.data.session.EmailVerification
import com.cynoro.client.core.data.session.verificationTokenFrom
import com.cynoro.client.core.model.DesktopAppDirectories
import com.cynoro.client.desktop.DesktopReminderTimer
import com.cynoro.client.desktop.DesktopSyncRuntime
import com.cynoro.client.desktop.SingleInstance
import com.cynoro.client.desktop.WindowFront
import com.cynoro.client.desktop.desktopModule
import com.cynoro.client.di.initKoin
import java.awt.Dimension
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

private const val DEFAULT_WIDTH = 1000
private const val DEFAULT_HEIGHT = 720
private const val MIN_WIDTH = 760
private const val MIN_HEIGHT = 600

fun main(args: Array<String>) {
    // When claim returns null, main ends before any container or window is created;
    // WindowFront::bring is passed to claim as a callback.
    val instance = SingleInstance.claim(DesktopAppDirectories.current.data, WindowFront::bring) ?: return
    // Releasing the lock when the JVM exits lets a later launch claim it again.
    Runtime.getRuntime().addShutdownHook(Thread { instance.release() })

    // The cynoro.apiBaseUrl system property overrides the local default.
    val apiBaseUrl = System.getProperty("cynoro.apiBaseUrl") ?: "http://localhost:8080"
    // desktopModule is loaded into the same container, so the desktop types fetched below resolve
    // from it.
    val koin = initKoin(apiBaseUrl) {
        modules(desktopModule)
    }.koin

    // The link is handed to verification before sync or the window start.
    openVerificationLink(args, koin.get<EmailVerification>())

    val sync = koin.get<DesktopSyncRuntime>()
    sync.start()
    koin.get<DesktopReminderTimer>().start()

    application {
        val appIcon = BitmapPainter(useResource("icon.png") { loadImageBitmap(it) })
        val windowState = rememberWindowState(size = DpSize(DEFAULT_WIDTH.dp, DEFAULT_HEIGHT.dp))
        Window(
            onCloseRequest = ::exitApplication,
            state = windowState,
            title = "Cynoro",
            icon = appIcon,
        ) {
            // Keyed on window, so the effect is set up once per AWT window, and onDispose removes
            // the focus listener so a disposed window stops calling sync.
            DisposableEffect(window) {
                // The minimum of 760 by 600 is in AWT units, while the starting size of 1000 by
                // 720 is in dp.
                window.minimumSize = Dimension(MIN_WIDTH, MIN_HEIGHT)
                WindowFront.window = window
                val listener = object : WindowAdapter() {
                    override fun windowGainedFocus(e: WindowEvent) {
                        sync.onWindowFocused()
                    }
                }
                window.addWindowFocusListener(listener)
                onDispose { window.removeWindowFocusListener(listener) }
            }
            App()
        }
    }
}

/**
 * A verification link the desktop hands over as the first argument opens the verification
 * overlay; any other argument is ignored.
 */
internal fun openVerificationLink(args: Array<String>, verification: EmailVerification) {
    // firstOrNull gives null when there are no arguments, and open is called only when
    // verificationTokenFrom returns a non-null token.
    verificationTokenFrom(args.firstOrNull())?.let { verification.open(it) }
}
