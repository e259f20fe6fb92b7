package com.cynoro.client.desktop

import com.cynoro.client.core.data.attachment.AttachmentFiles
import com.cynoro.client.core.data.di.ApplicationScope
import com.cynoro.client.core.data.notification.DailyDigest
import com.cynoro.client.core.data.notification.NotificationCoordinator
import com.cynoro.client.core.data.notification.NotificationPoster
import com.cynoro.client.core.data.notification.NotificationTapRouter
import com.cynoro.client.core.data.notification.ReminderActions
import com.cynoro.client.core.data.profile.PhotoPicker
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.sync.FullSync
import com.cynoro.client.core.data.sync.LiveUpdates
import kotlinx.coroutines.CoroutineScope
import org.koin.core.module.Module
import org.koin.dsl.module
import java.util.logging.Logger

/** Desktop implementations of attachments, photo picking, sync, notifications and reminder timing. */
val desktopModule: Module = module {
    single<AttachmentFiles> { DesktopAttachmentFiles() }
    single<PhotoPicker> { DesktopPhotoPicker() }
    single { DesktopSyncRuntime(get<SessionManager>(), get<FullSync>(), get<LiveUpdates>()) }

    single<DesktopNotifier> { platformNotifier() }
    single<NotificationPoster> {
        // Capture Koin here so the reminder buttons look up ReminderActions from the root scope on
        // each press, not when this poster is created.
        val koin = getKoin()
        DesktopNotificationPoster(
            get<DesktopNotifier>(),
            get<NotificationTapRouter>(),
            ReminderButtons(
                get<CoroutineScope>(qualifier = ApplicationScope),
                { note -> koin.get<ReminderActions>().complete(note) },
                { note -> koin.get<ReminderActions>().undo(note) },
            ),
            WindowFront::bring,
        )
    }
    single {
        val digest: DailyDigest = get()
        // observeNextAt() is called once here, while nextAt and postIfDue are passed as references
        // and run on each use.
        DesktopReminderTimer(get<NotificationCoordinator>(), digest.observeNextAt(), digest::nextAt, digest::postIfDue)
    }
}

// On Linux, prefer the DBus notifier and fall back to the system tray; elsewhere use the tray.
// Each candidate is tried in order; a failure moves to the next, and a failure of all of them
// degrades to no notifications rather than a crash.
private fun platformNotifier(): DesktopNotifier {
    val log = Logger.getLogger("DesktopNotifications")
    // Lowercased so the "linux" prefix check ignores the case of os.name.
    val os = System.getProperty("os.name").lowercase()
    // Candidates are factories, so a later one is only connected or installed if every earlier one
    // threw.
    val candidates = buildList<() -> DesktopNotifier> {
        if (os.startsWith("linux")) {
            add { LinuxDbusNotifier.connect() }
            add { TrayNotifier.install() }
        } else {
            add { TrayNotifier.install() }
        }
    }
    for (candidate in candidates) {
        try {
            // The first candidate that builds without throwing wins; the order above sets the
            // preference.
            return candidate()
        } catch (e: Exception) {
            log.info("Desktop notifications: ${e.message}; trying the next way")
        }
    }
    log.warning("No way to show desktop notifications on this system")
    // A do-nothing notifier, so callers never need a null check when notifications are
    // unavailable.
    return object : DesktopNotifier {
        override fun show(key: String, notification: DesktopNotification) {}
        override fun close(key: String) {}
    }
}
