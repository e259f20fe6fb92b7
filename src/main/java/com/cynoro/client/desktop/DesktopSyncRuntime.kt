package com.cynoro.client.desktop

import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.data.sync.FullSync
import com.cynoro.client.core.data.sync.LiveUpdates
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Desktop sync driver built on [FullSync] and the [LiveUpdates] push channel.
 *
 * It reconciles **whenever the push channel is down**, not on a fixed cadence: while the channel is
 * connected it just holds (pushes cover the gap), and only while it's not connected does it run a full
 * reconcile, once each time the channel fails to connect within [interval] (default 10 min).
 */
class DesktopSyncRuntime(
    private val sessionManager: SessionManager,
    private val fullSync: FullSync,
    internal val liveUpdates: LiveUpdates,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    internal val interval: Duration = 10.minutes,
    private val clock: Clock = Clock.System,
) {
    /** Single source of truth for "have we reconciled recently?" — refreshed by every successful sync. */
    internal var lastSyncAt: Instant? = null

    fun start() {
        liveUpdates.start()
        liveUpdates.setInForeground(true) // desktop: always "foreground"

        scope.launch {
            // collectLatest cancels the running loop on every state emission, so each new LoggedIn
            // restarts with the short first-connect patience.
            sessionManager.state.collectLatest { state ->
                if (state !is SessionState.LoggedIn) {
                    // Cleared so a later login's first focus isn't debounced against a sync from
                    // the earlier session.
                    lastSyncAt = null
                    return@collectLatest
                }
                // On the first pass, give a freshly-opened channel up to FIRST_CONNECT_PATIENCE to
                // connect before reconciling; afterwards wait up to [interval] each round.
                var patience = FIRST_CONNECT_PATIENCE
                while (true) {
                    // Cancelled when the session state changes. withTimeoutOrNull returns null ONLY if
                    // nothing connected within `patience`; if the channel was already up it returns true
                    // at once. So: connected → hold until it drops (push covers the gap); not → sync.
                    val connected = withTimeoutOrNull(patience) { liveUpdates.connected.first { it } } != null
                    if (connected) {
                        // Returns only when the channel drops. The next round then waits up to
                        // interval for a reconnect, so with the default, a drop that doesn't
                        // recover triggers a sync about 10 minutes later.
                        liveUpdates.connected.first { !it }
                    } else {
                        try {
                            sync()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // Keep looping; the next round reconciles again.
                        }
                    }
                    patience = interval
                }
            }
        }
    }

    /** Catch-up reconcile when the app regains window focus. Reconciles only if (a) we're disconnected,
     * (b) we're logged in, and (c) we haven't reconciled recently — [lastSyncAt] doubles as a debounce
     * and is also kept fresh by the loop-driven syncs, so refocusing doesn't hammer. */
    fun onWindowFocused() {
        liveUpdates.setInForeground(true)
        scope.launch {
            if (liveUpdates.connected.value) return@launch
            // With no prior sync, recent is false and focus may reconcile. With the 1-minute
            // window, a sync 30s ago is skipped and one 61s ago is not.
            val recent = lastSyncAt?.let { clock.now() - it <= FOCUS_DEBOUNCE } == true
            if (sessionManager.state.value is SessionState.LoggedIn && !recent) sync()
        }
    }

    /** One full reconcile, then stamp [lastSyncAt] so focus debounces against it. */
    private suspend fun sync() {
        fullSync.run()
        // Stamped only after run() returns normally, so a throwing run leaves the previous stamp
        // in place.
        lastSyncAt = clock.now()
    }

    private companion object {
        // Focus won't re-run a reconcile within this window of the last one, so repeated
        // refocusing while disconnected doesn't fire a request each time.
        val FOCUS_DEBOUNCE = 1.minutes

        // On a freshly-opened channel's first pass, wait this long for it to connect before
        // reconciling.
        val FIRST_CONNECT_PATIENCE = 10.seconds
    }

}
