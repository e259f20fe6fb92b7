package com.cynoro.client.core.data.notification

import com.cynoro.client.core.model.NotificationTarget
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the notification [NotificationTarget] the user tapped until the UI can
 * open it. The tap handler [open]s it; the UI observes [pending] and calls
 * [consumed] once it has routed there.
 */
public class NotificationTapRouter {
    /**
     * Starts at null, meaning no tap is waiting to be routed.
     */
    private val _pending = MutableStateFlow<NotificationTarget?>(null)
    public val pending: StateFlow<NotificationTarget?> = _pending

    public fun open(target: NotificationTarget) {
        // A new tap replaces any route not yet consumed, so only the latest tap is ever opened.
        _pending.value = target
    }

    /**
     * Clears [target] as the pending tap route, but only when it is still the
     * pending one — a newer tap that arrived while this target was being consumed
     * must not be clobbered.
     */
    public fun consumed(target: NotificationTarget) {
        // The compare-and-clear runs as one atomic update, so an open() racing with this call is
        // never lost.
        _pending.update { current -> if (current == target) null else current }
    }
}
