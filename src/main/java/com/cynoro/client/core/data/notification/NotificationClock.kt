/*
 * Puts reading the current instant and time zone behind an interface, so implementations can be
 * swapped.
 */
package com.cynoro.client.core.data.notification

import kotlin.time.Instant
import kotlinx.datetime.TimeZone

interface NotificationClock {
    fun now(): Instant
    fun timeZone(): TimeZone
}
