package com.cynoro.client.core.data.notification

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.TimeZone

/**
 * The real [NotificationClock], backed by the system clock and the system time
 * zone.
 */
public object SystemNotificationClock : NotificationClock {
    override fun now(): Instant = Clock.System.now()

    /**
     * Read on every call, so a change to the device zone applies from the next call.
     */
    override fun timeZone(): TimeZone = TimeZone.currentSystemDefault()
}
