package com.cynoro.client.navigation

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf

/**
 * The tour, as far as it has gotten.
 */
@Stable
internal class TourState(private val onSeen: () -> Unit) {
    private val stepState = mutableStateOf<TourStep?>(null)
    val step by stepState

    /**
     * Whether the tour has been started.
     */
    private var started = false

    /**
     * Starts the tour unless it has already been started.
     */
    fun offer() {
        // Only start sets started, so once started, offer never restarts the tour, even after it
        // ends.
        if (!started) start()
    }

    fun start() {
        started = true
        stepState.value = TourStep.entries.first()
    }

    fun next() {
        val current = step ?: return
        // Past the last entry, Done, the tour ends rather than staying put.
        stepState.value = TourStep.entries.getOrNull(current.ordinal + 1)
            ?: return end()
    }

    /**
     * onSeen runs on every call, including a repeated end.
     */
    fun end() {
        stepState.value = null
        onSeen()
    }
}
