package com.cynoro.client.core.data.di

import com.cynoro.client.core.data.attachment.AttachmentFiles
import com.cynoro.client.core.data.attachment.UnsupportedAttachmentFiles
import com.cynoro.client.core.data.device.SystemBarsPreference
import com.cynoro.client.core.data.device.UnsupportedSystemBarsPreference
import com.cynoro.client.core.data.legal.LegalLinks
import com.cynoro.client.core.data.legal.PublicLinks
import com.cynoro.client.core.data.link.LinkSharing
import com.cynoro.client.core.data.link.NoShareSheet
import com.cynoro.client.core.data.notification.AlwaysAllowedNotificationCapabilities
import com.cynoro.client.core.data.notification.DailyDigest
import com.cynoro.client.core.data.notification.DefaultNotificationCoordinator
import com.cynoro.client.core.data.notification.NoOpNotificationPoster
import com.cynoro.client.core.data.notification.NotificationCapabilities
import com.cynoro.client.core.data.notification.NotificationClock
import com.cynoro.client.core.data.notification.NotificationCoordinator
import com.cynoro.client.core.data.notification.NotificationEngine
import com.cynoro.client.core.data.notification.NotificationPoster
import com.cynoro.client.core.data.notification.NotificationTapRouter
import com.cynoro.client.core.data.notification.ReminderActions
import com.cynoro.client.core.data.notification.SystemNotificationClock
import com.cynoro.client.core.data.profile.AvatarRepository
import com.cynoro.client.core.data.profile.CachedProfileRepository
import com.cynoro.client.core.data.profile.CachingAvatarRepository
import com.cynoro.client.core.data.profile.PhotoPicker
import com.cynoro.client.core.data.profile.ProfileRepository
import com.cynoro.client.core.data.profile.UnsupportedPhotoPicker
import com.cynoro.client.core.data.premium.CachedPremiumRepository
import com.cynoro.client.core.data.premium.PremiumRepository
import com.cynoro.client.core.data.repository.AppearanceRepository
import com.cynoro.client.core.data.repository.ArchiveRepository
import com.cynoro.client.core.data.repository.AttachmentRepository
import com.cynoro.client.core.data.repository.CachedInvitationRepository
import com.cynoro.client.core.data.repository.DailyDigestSettingsRepository
import com.cynoro.client.core.data.repository.FilterRepository
import com.cynoro.client.core.data.repository.InvitationRepository
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.LocalAppearanceRepository
import com.cynoro.client.core.data.repository.LocalFilterRepository
import com.cynoro.client.core.data.repository.LocalOpenListRepository
import com.cynoro.client.core.data.repository.MembershipRepository
import com.cynoro.client.core.data.repository.NotificationSettingsRepository
import com.cynoro.client.core.data.repository.OfflineDailyDigestSettingsRepository
import com.cynoro.client.core.data.repository.OfflineFirstListRepository
import com.cynoro.client.core.data.repository.OfflineFirstPreferencesRepository
import com.cynoro.client.core.data.repository.OfflineFirstSubitemRepository
import com.cynoro.client.core.data.repository.OfflineFirstTodoItemRepository
import com.cynoro.client.core.data.repository.OfflineNotificationSettingsRepository
import com.cynoro.client.core.data.repository.OnlineArchiveRepository
import com.cynoro.client.core.data.repository.OnlineAttachmentRepository
import com.cynoro.client.core.data.repository.OnlineMembershipRepository
import com.cynoro.client.core.data.repository.OnlinePublicLinkRepository
import com.cynoro.client.core.data.repository.OnlineStorageRepository
import com.cynoro.client.core.data.repository.OpenListRepository
import com.cynoro.client.core.data.repository.PreferencesRepository
import com.cynoro.client.core.data.repository.PublicLinkRepository
import com.cynoro.client.core.data.repository.StorageRepository
import com.cynoro.client.core.data.repository.SubitemRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.data.session.DefaultEmailVerification
import com.cynoro.client.core.data.session.DefaultSessionManager
import com.cynoro.client.core.data.session.EmailVerification
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.sync.BackgroundSyncScheduler
import com.cynoro.client.core.data.sync.CacheWriter
import com.cynoro.client.core.data.sync.ChangeQueue
import com.cynoro.client.core.data.sync.ChangeSender
import com.cynoro.client.core.data.sync.ChangeSync
import com.cynoro.client.core.data.sync.FullSync
import com.cynoro.client.core.data.sync.LiveUpdates
import com.cynoro.client.core.data.sync.LocalWrites
import com.cynoro.client.core.data.sync.OfflineStore
import com.cynoro.client.core.data.sync.QueueFlusher
import com.cynoro.client.core.data.sync.Refetcher
import com.cynoro.client.core.data.sync.SharedFullSync
import com.cynoro.client.core.data.sync.SnapshotPull
import com.cynoro.client.core.data.sync.StreamedLiveUpdates
import com.cynoro.client.core.data.sync.WriteGateway
import com.cynoro.client.core.data.update.AppUpdateState
import com.cynoro.client.core.data.update.AppUpdates
import com.cynoro.client.core.data.update.DefaultAppUpdates
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.di.databaseModule
import com.cynoro.client.core.network.NetworkConfig
import com.cynoro.client.core.network.ServerClock
import com.cynoro.client.core.network.UpdateRequiredSignal
import com.cynoro.client.core.network.auth.TokenManager
import com.cynoro.client.core.network.datasource.AttachmentNetworkDataSource
import com.cynoro.client.core.network.datasource.AuthNetworkDataSource
import com.cynoro.client.core.network.datasource.BillingNetworkDataSource
import com.cynoro.client.core.network.datasource.InviteNetworkDataSource
import com.cynoro.client.core.network.datasource.ListNetworkDataSource
import com.cynoro.client.core.network.datasource.LiveSignalsNetworkDataSource
import com.cynoro.client.core.network.datasource.MemberNetworkDataSource
import com.cynoro.client.core.network.datasource.PreferencesNetworkDataSource
import com.cynoro.client.core.network.datasource.ProfileNetworkDataSource
import com.cynoro.client.core.network.datasource.StorageNetworkDataSource
import com.cynoro.client.core.network.datasource.SubitemNetworkDataSource
import com.cynoro.client.core.network.datasource.SyncNetworkDataSource
import com.cynoro.client.core.network.datasource.TodoItemNetworkDataSource
import com.cynoro.client.core.network.datasource.VersionNetworkDataSource
import com.cynoro.client.core.network.di.networkModule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

import org.koin.dsl.bind
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.dsl.onClose
import kotlinx.coroutines.CoroutineDispatcher

/** Named qualifier for the application-lifetime scope. */
val ApplicationScope: StringQualifier = named("applicationScope")

/** Named qualifier for the IO dispatcher. */
val IoDispatcher: StringQualifier = named("ioDispatcher")

/**
 * The data layer graph: the network module (parameterized by [apiBaseUrl]), the database and
 * feature modules, a process-scoped [CoroutineScope] (SupervisorJob + Dispatchers.Default) that is
 * cancelled on close, the IO dispatcher, and the session and repository bindings.
 */
fun dataModule(apiBaseUrl: String) = module {
    // Koin creates each single on first get(), so include order does not matter and the private
    // modules may use bindings declared further down, such as SessionManager and ListRepository. A
    // constructor cycle between singles would only fail when first resolved. The private modules
    // are built anew on each call: Koin keeps a single's instance in its module, so every graph
    // built from dataModule holds singles of its own.
    includes(
        networkModule(NetworkConfig(apiBaseUrl)),
        databaseModule,
        syncModule(),
        notificationModule(),
        profileModule(),
        sharingModule(),
        settingsModule(apiBaseUrl),
    )

    // SupervisorJob keeps one failed child from cancelling its siblings. onClose cancels the scope
    // when Koin closes, stopping every coroutine launched on it; the callback's argument is
    // nullable, hence it?.
    single<CoroutineScope>(ApplicationScope) { CoroutineScope(SupervisorJob() + Dispatchers.Default) }.onClose { it?.cancel() }
    // Every get(IoDispatcher) below resolves to this single binding, so replacing it moves all
    // repository IO to the new dispatcher.
    single<CoroutineDispatcher>(IoDispatcher) { Dispatchers.IO }

    // Work launched on the application scope outlives the caller but ends when Koin closes.
    single<SessionManager> {
        DefaultSessionManager(
            tokenManager = get<TokenManager>(),
            authDataSource = get<AuthNetworkDataSource>(),
            database = get<CynoroDatabase>(),
            ioDispatcher = get(IoDispatcher),
            applicationScope = get(ApplicationScope),
        )
    }

    single<EmailVerification> { DefaultEmailVerification(get<AuthNetworkDataSource>()) }

    // Bound by its concrete class too: SnapshotPull stores the snapshot's lists through it.
    single {
        OfflineFirstListRepository(
            network = get<ListNetworkDataSource>(),
            database = get<CynoroDatabase>(),
            sessionManager = get(),
            ioDispatcher = get(IoDispatcher),
            writes = get<LocalWrites>(),
        )
    } bind ListRepository::class

    single<TodoItemRepository> {
        // The store and items arguments use inferred get(), so their types follow this
        // constructor's parameters.
        OfflineFirstTodoItemRepository(
            network = get(),
            database = get<CynoroDatabase>(),
            store = get(),
            ioDispatcher = get(IoDispatcher),
            applicationScope = get(ApplicationScope),
        )
    }

    // Bound by its concrete class too: StreamedLiveUpdates asks it which items are open.
    single {
        OfflineFirstSubitemRepository(
            network = get(),
            database = get<CynoroDatabase>(),
            store = get(),
            ioDispatcher = get(IoDispatcher),
        )
    } bind SubitemRepository::class

    // Archive reads go to the server directly.
    single<ArchiveRepository> { OnlineArchiveRepository(network = get(), todoItems = get(), subitems = get()) }

    single<FilterRepository> { LocalFilterRepository(database = get<CynoroDatabase>(), ioDispatcher = get(IoDispatcher)) }

    // Bound by its concrete class too: SnapshotPull stores the snapshot's preferences through it.
    single {
        OfflineFirstPreferencesRepository(
            network = get<PreferencesNetworkDataSource>(),
            database = get<CynoroDatabase>(),
            ioDispatcher = get(IoDispatcher),
            writes = get<LocalWrites>(),
        )
    } bind PreferencesRepository::class

    // Attachments are server-managed files; reads and downloads go online.
    single<AttachmentRepository> {
        OnlineAttachmentRepository(
            network = get<AttachmentNetworkDataSource>(),
            database = get<CynoroDatabase>(),
            ioDispatcher = get(IoDispatcher),
        )
    }

    // Attachment file access defaults to the unsupported stub.
    single<AttachmentFiles> { UnsupportedAttachmentFiles }
}

/** The notification engine graph. The poster binds to the no-op poster and the capabilities to
 *  the always-allowed stubs. The engine is a process singleton called by the
 *  [NotificationCoordinator]. */
private fun notificationModule() = module {
    single<NotificationSettingsRepository> {
        OfflineNotificationSettingsRepository(database = get<CynoroDatabase>(), ioDispatcher = get(IoDispatcher))
    }
    single<NotificationPoster> { NoOpNotificationPoster }
    // One router instance is shared by every caller that resolves it.
    single { NotificationTapRouter() }
    // Capabilities bind to the always-allowed stubs.
    single<NotificationCapabilities> { AlwaysAllowedNotificationCapabilities }
    single<NotificationClock> { SystemNotificationClock }
    // Bound only by its concrete class, so the coordinator's get() resolves it by
    // NotificationEngine.
    single {
        NotificationEngine(
            database = get<CynoroDatabase>(),
            sessionManager = get(),
            settings = get(),
            poster = get(),
            changeQueue = get(),
            ioDispatcher = get(IoDispatcher),
            clock = get(),
        )
    }
    // Untyped get() calls take their type from the constructor parameters. The changeSync argument
    // is served by the QueueFlusher instance.
    single<NotificationCoordinator> {
        DefaultNotificationCoordinator(
            snapshotPull = get(),
            engine = get(),
            sessionManager = get(),
            changeSync = get(),
        )
    }
    // The digest syncs through the same flush-then-pull as the notification passes.
    single {
        val changeSync = get<ChangeSync>()
        val snapshotPull = get<SnapshotPull>()
        DailyDigest(
            settings = get(),
            premiumStatus = get<PremiumRepository>().observeStatus(),
            todoItems = get(),
            lists = get(),
            preferences = get(),
            sessionManager = get(),
            database = get<CynoroDatabase>(),
            poster = get(),
            clock = get(),
            ioDispatcher = get(IoDispatcher),
            refresh = { notificationSync(changeSync, snapshotPull) },
        )
    }
    single { ReminderActions(todoItems = get(), poster = get()) }
}

/** The offline/sync stack: the outbound change queue, the sender, the snapshot refetcher, the
 *  server-state cache writer, the flusher and the write gateway. */
private fun syncModule() = module {
    // ChangeQueue and WriteGateway both take the one ServerClock single, so they read the same
    // clock.
    single<ChangeQueue> { ChangeQueue(database = get<CynoroDatabase>(), clock = get<ServerClock>(), ioDispatcher = get(IoDispatcher)) }
    // SessionManager is declared in dataModule, not here, and is resolved lazily when CacheWriter
    // is first built.
    // One LocalWrites counts every local write, so each snapshot or refresh checks against all of
    // them.
    single { LocalWrites() }
    single<CacheWriter> {
        CacheWriter(
            database = get<CynoroDatabase>(),
            sessionManager = get<SessionManager>(),
            ioDispatcher = get(IoDispatcher),
            writes = get<LocalWrites>(),
        )
    }
    single<ChangeSender> {
        ChangeSender(
            todoItems = get<TodoItemNetworkDataSource>(),
            subitems = get<SubitemNetworkDataSource>(),
            sync = get<SyncNetworkDataSource>(),
        )
    }
    // The refetcher writes through the same CacheWriter that QueueFlusher and WriteGateway use.
    single<Refetcher> {
        Refetcher(
            todoItems = get<TodoItemNetworkDataSource>(),
            subitems = get<SubitemNetworkDataSource>(),
            cache = get<CacheWriter>(),
            queue = get<ChangeQueue>(),
            writes = get<LocalWrites>(),
        )
    }
    // Inert default scheduler.
    single<BackgroundSyncScheduler> { NoOpSyncScheduler }
    // The flusher runs on the application scope.
    single {
        // ChangeSync resolves through get<QueueFlusher>(), so both types share this one instance.
        // Building a second QueueFlusher there would mean two flushers draining the same queue.
        QueueFlusher(
            queue = get<ChangeQueue>(),
            sender = get<ChangeSender>(),
            cache = get<CacheWriter>(),
            refetcher = get<Refetcher>(),
            scope = get<CoroutineScope>(ApplicationScope),
            background = get<BackgroundSyncScheduler>(),
        )
    }
    // The same flusher serves as the ChangeSync.
    single<ChangeSync> { get<QueueFlusher>() }
    // The gateway receives the same queue, sender, cache and flusher singles as QueueFlusher, so
    // queued writes and flushes act on one queue.
    single<WriteGateway> {
        WriteGateway(queue = get<ChangeQueue>(), sender = get<ChangeSender>(), cache = get<CacheWriter>(), flusher = get<QueueFlusher>(), clock = get<ServerClock>())
    }
    // OfflineStore shares the gateway, queue and cache singles rather than holding copies of its
    // own.
    single<OfflineStore> {
        OfflineStore(writes = get<WriteGateway>(), queue = get<ChangeQueue>(), cache = get<CacheWriter>(), localWrites = get<LocalWrites>())
    }
    // The snapshot pull writes through the concrete list, invitation and preferences repositories.
    single {
        SnapshotPull(
            network = get<SyncNetworkDataSource>(),
            todoItems = get<TodoItemNetworkDataSource>(),
            cache = get<CacheWriter>(),
            store = get<OfflineStore>(),
            writes = get<LocalWrites>(),
            lists = get(),
            invitations = get(),
            preferences = get(),
        )
    }
    single<FullSync> { SharedFullSync(coordinator = get()) }
    // The live stream runs on the application scope.
    single<LiveUpdates> {
        StreamedLiveUpdates(
            network = get<LiveSignalsNetworkDataSource>(),
            fullSync = get(),
            lists = get(),
            todoItems = get(),
            subitems = get(),
            invitations = get(),
            coordinator = get(),
            sessionManager = get(),
            scope = get(ApplicationScope),
        )
    }
}

private fun profileModule() = module {
    single<ProfileRepository> {
        CachedProfileRepository(
            network = get<ProfileNetworkDataSource>(),
            database = get<CynoroDatabase>(),
            ioDispatcher = get(IoDispatcher),
        )
    }
    // Like the session manager, this uses the application scope, so work it launches ends with the
    // Koin container.
    single<AvatarRepository> {
        CachingAvatarRepository(
            network = get<ProfileNetworkDataSource>(),
            database = get<CynoroDatabase>(),
            ioDispatcher = get(IoDispatcher),
            applicationScope = get(ApplicationScope),
        )
    }
    // Photo picking defaults to the unsupported stub.
    single<PhotoPicker> { UnsupportedPhotoPicker }
}

/** Sharing: the online membership repository and the cached invitation repository. */
private fun sharingModule() = module {
    // Depends on ListRepository from dataModule, so this module cannot be loaded on its own.
    single<MembershipRepository> {
        OnlineMembershipRepository(
            network = get<MemberNetworkDataSource>(),
            invites = get<InviteNetworkDataSource>(),
            listRepository = get<ListRepository>(),
        )
    }
    // Shares the ListRepository single with the membership repository. Bound by its concrete
    // class too: SnapshotPull stores the snapshot's invitations through it.
    single {
        CachedInvitationRepository(
            network = get<InviteNetworkDataSource>(),
            database = get<CynoroDatabase>(),
            listRepository = get<ListRepository>(),
            ioDispatcher = get(IoDispatcher),
            writes = get<LocalWrites>(),
        )
    } bind InvitationRepository::class
    single<PublicLinkRepository> {
        OnlinePublicLinkRepository(network = get(), database = get<CynoroDatabase>(), ioDispatcher = get(IoDispatcher))
    }
}

/**
 * The local settings, premium, storage and update bindings, and the desktop stand-ins for the
 * system bars and the share sheet. The legal pages, public links and the update download live
 * under [apiBaseUrl].
 */
private fun settingsModule(apiBaseUrl: String) = module {
    single<AppearanceRepository> { LocalAppearanceRepository(database = get<CynoroDatabase>(), ioDispatcher = get(IoDispatcher)) }
    single<DailyDigestSettingsRepository> {
        OfflineDailyDigestSettingsRepository(database = get<CynoroDatabase>(), ioDispatcher = get(IoDispatcher))
    }
    single<OpenListRepository> { LocalOpenListRepository(database = get<CynoroDatabase>(), ioDispatcher = get(IoDispatcher)) }
    single<PremiumRepository> {
        CachedPremiumRepository(
            profileNetwork = get<ProfileNetworkDataSource>(),
            billingNetwork = get<BillingNetworkDataSource>(),
            database = get<CynoroDatabase>(),
            ioDispatcher = get(IoDispatcher),
        )
    }
    single<StorageRepository> { OnlineStorageRepository(network = get<StorageNetworkDataSource>()) }
    single<AppUpdates> {
        DefaultAppUpdates(
            network = get<VersionNetworkDataSource>(),
            signal = get<UpdateRequiredSignal>(),
            database = get<CynoroDatabase>(),
            ioDispatcher = get(IoDispatcher),
            applicationScope = get(ApplicationScope),
            initial = AppUpdateState(downloadUrl = apiBaseUrl),
        )
    }
    single<SystemBarsPreference> { UnsupportedSystemBarsPreference }
    single<LinkSharing> { NoShareSheet }
    single { LegalLinks(apiBaseUrl) }
    single { PublicLinks(apiBaseUrl) }
}
