package com.cynoro.client.core.data.sync

import kotlinx.coroutines.flow.StateFlow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Holds the live-updates stream.
 */
interface LiveUpdates {
    /** Whether the live link is currently connected. */
    val connected: StateFlow<Boolean>

    /** Start the live connection. */
    fun start()

    fun setInForeground(inForeground: Boolean)

    fun onNetworkChanged()

    companion object {
        val LINGER: Duration = 60.seconds
        val SILENCE: Duration = 60.seconds

        // Reconnect backoff bounds.
        val FIRST_RETRY: Duration = 1.seconds
        val LAST_RETRY: Duration = 30.seconds

        // At 35 seconds this is 5 seconds longer than LAST_RETRY, the longest reconnect backoff
        // wait.
        val STALE: Duration = 35.seconds
    }
}
