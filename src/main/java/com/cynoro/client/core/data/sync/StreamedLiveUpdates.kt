package com.cynoro.client.core.data.sync

import com.cynoro.client.core.data.notification.NotificationCoordinator
import com.cynoro.client.core.data.repository.InvitationRepository
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.OfflineFirstSubitemRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.network.datasource.LiveSignal
import com.cynoro.client.core.network.datasource.LiveSignalsNetworkDataSource
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.timeout
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The real [LiveUpdates]. It keeps one long-lived stream open while a session is
 * logged in and the app is in the foreground, via [LiveSignalsNetworkDataSource],
 * refetches on each signal, and asks the [NotificationCoordinator] to settle due
 * reminders afterwards.
 *
 * Liveness: [connected] turns true when the stream reports `Connected` and false as
 * soon as the connection ends. Silence longer than [LiveUpdates.SILENCE] ends the
 * connection.
 *
 * Foreground: [setInForeground] with `false` waits [LiveUpdates.LINGER] before
 * closing the stream; a `true` cancels the pending close.
 *
 * Reconnect policy: while wanted, the stream reconnects with exponential backoff plus
 * jitter, from [LiveUpdates.FIRST_RETRY] up to [LiveUpdates.LAST_RETRY]. A detected
 * network change reconnects immediately. Every `Connected` triggers a full sync.
 */
class StreamedLiveUpdates(
    private val network: LiveSignalsNetworkDataSource,
    private val fullSync: FullSync,
    private val lists: ListRepository,
    private val todoItems: TodoItemRepository,
    private val subitems: OfflineFirstSubitemRepository,
    private val invitations: InvitationRepository,
    private val coordinator: NotificationCoordinator,
    private val sessionManager: SessionManager,
    private val scope: CoroutineScope,
    private val clock: Clock = Clock.System,
    private val random: Random = Random.Default,
) : LiveUpdates {

    private val isConnected = MutableStateFlow(false)
    override val connected: StateFlow<Boolean> = isConnected.asStateFlow()

    private val inForeground = MutableStateFlow(false)
    // The pending delayed switch to background; a new foreground transition cancels it.
    private var leaving: Job? = null
    /**
     * Conflated, so any number of network-change notices collapse into one pending notice, and
     * trySend never has to wait for room.
     */
    private val networkChanged = Channel<Unit>(Channel.CONFLATED)

    // Timestamp of the most recent inbound event. A live but locally stalled stream
    // should reconnect once its last marker is stale.
    private var lastHeard = clock.now()

    override fun start() {
        // One collector watches session-by-foreground and holds exactly one stream
        // per wanted state.
        scope.launch {
            combine(sessionManager.state, inForeground) { session, foreground ->
                session is SessionState.LoggedIn && foreground
            }
                .distinctUntilChanged()
                .collectLatest { wanted ->
                    if (wanted) {
                        // collectLatest cancels this call when the wanted state turns false, so
                        // the finally is what clears the connected flag on that path.
                        try {
                            stayConnected()
                        } finally {
                            isConnected.value = false
                        }
                    }
                }
        }
    }

    override fun setInForeground(inForeground: Boolean) {
        // A transition — in either direction — settles any earlier pending one first:
        // the newest decides.
        leaving?.cancel()
        if (inForeground) {
            // After sleep the process may still hold a stream whose silence exceeded
            // the stale threshold; force a reconnect.
            if (isConnected.value && clock.now() - lastHeard > LiveUpdates.STALE) {
                networkChanged.trySend(Unit)
            }
            this.inForeground.value = true
        } else {
            // Survive foreground toggles that happen within moments.
            leaving = scope.launch {
                // A setInForeground(true) within LINGER cancels this job, so the stream never
                // closes.
                delay(LiveUpdates.LINGER)
                this@StreamedLiveUpdates.inForeground.value = false
            }
        }
    }

    override fun onNetworkChanged() {
        networkChanged.trySend(Unit)
    }

    private suspend fun stayConnected() {
        var wait = LiveUpdates.FIRST_RETRY
        while (true) {
            // Drop a network-change notice left over from before this attempt, so it
            // does not cut the new connection short.
            networkChanged.tryReceive()
            // The backoff resets only after the server reports Connected. Attempts that fail
            // before that point keep growing the wait.
            val networkMoved = connectOnce { wait = LiveUpdates.FIRST_RETRY }
            isConnected.value = false
            // A network change skips the wait and reconnects at once, leaving the backoff
            // unchanged.
            if (!networkMoved) {
                // Timed reconnect uses exponential backoff + jitter. The connected
                // event triggers a full-sync, so anything missed during the outage is
                // recovered. A network change during the wait ends it early; the
                // network-changed path itself has no delay.
                val pause = wait * random.nextDouble(MIN_WAIT_SHARE, 1.0)
                // Null on timeout. A received notice ends the wait early and is consumed here.
                withTimeoutOrNull(pause) {
                    networkChanged.receive()
                }
                // Doubles even when a network change cut the wait short. For example, a wait of 8s
                // gives a pause between 4s and 8s, and the next wait is 16s unless that exceeds
                // LAST_RETRY.
                wait = (wait * 2).coerceAtMost(LiveUpdates.LAST_RETRY)
            }
        }
    }

    /**
     * Runs one connection until it fails, goes silent or the network changes.
     * Returns true when a network change ended it.
     */
    private suspend fun connectOnce(onConnected: () -> Unit): Boolean = coroutineScope {
        val stream = launch {
            try {
                // Flow.timeout throws TimeoutCancellationException, a subclass of
                // CancellationException. Its catch must stay before the general one, or silence
                // would shut the session down instead of reconnecting.
                network.signals().timeout(LiveUpdates.SILENCE).collect { signal ->
                    // Heartbeats keep this moving as much as user-visible events.
                    lastHeard = clock.now()
                    if (signal == LiveSignal.Connected) {
                        isConnected.value = true
                        onConnected()
                        // Every Connected also runs a full sync, covering events missed while
                        // disconnected.
                        fullSync.run(true)
                    } else {
                        refetch(signal)
                    }
                }
            } catch (_: TimeoutCancellationException) {
                // Heartbeats stopping means the connection is no longer trustworthy,
                // whether it ended loudly or just stopped delivering.
            } catch (e: CancellationException) {
                // True cancellation shuts down the whole live-update session.
                throw e
            } catch (_: Exception) {
                // Any failure ends this connection; the caller reconnects with backoff.
            }
        }
        var networkMoved = false
        // Whichever happens first wins. A stream that ends on its own returns false.
        select<Unit> {
            stream.onJoin {}
            networkChanged.onReceive {
                networkMoved = true
                // coroutineScope still waits for the cancelled stream to finish before connectOnce
                // returns.
                stream.cancel()
            }
        }
        networkMoved
    }

    private suspend fun refetch(signal: LiveSignal) {
        when (signal) {
            is LiveSignal.ListChanged -> {
                // An open subitem panel refreshes too; a closed one is left alone.
                val listId = ListId(signal.listId)
                todoItems.refresh(listId)
                val opened = signal.todoItemId?.let { TodoItemId(it) }
                if (opened != null && subitems.isOpen(opened)) {
                    subitems.refresh(listId, opened)
                }
            }

            LiveSignal.ListsChanged -> {
                // Snapshot the known ids first: lists that appear only after the
                // refresh get their items fetched as well.
                val before = lists.observeLists().first().map { it.id }.toSet()
                lists.refresh()
                lists.observeLists().first()
                    .map { it.id }
                    .filterNot(before::contains)
                    .forEach { todoItems.refresh(it) }
            }

            LiveSignal.InvitesChanged -> invitations.refresh()

            // Connected never reaches this point because it is handled by the collector. Ping
            // changes no data, so both skip the notification settle.
            LiveSignal.Connected, LiveSignal.Ping -> return
        }
        // Due times or overdue-ness may have moved: settle the notification state.
        coordinator.notifyDue()
    }

    private companion object {
        // Lower bound of the random share of the backoff wait.
        const val MIN_WAIT_SHARE = 0.5
    }
}
