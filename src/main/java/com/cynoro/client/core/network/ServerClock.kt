package com.cynoro.client.core.network

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant

/**
 * Server-corrected "now".
 *
 * The device supplies the base reading ([device]), and [now] adds an offset captured from a
 * server time via [observe]. Each observation overwrites the offset; [now] never goes back, since the
 * server's whole-second `Date` header can move the offset back by up to a second.
 */
class ServerClock(private val device: Clock = Clock.System) {
    /** Current correction applied to [device]. Negative when the device clock runs fast. */
    @Volatile
    private var offset: Duration = Duration.ZERO

    @Volatile
    private var last: Instant = Instant.DISTANT_PAST

    /** Device time corrected by the offset captured from the server. */
    fun now(): Instant = maxOf(device.now() + offset, last).also { last = it }

    /** Record the difference between [serverTime] and the device clock as the new offset. */
    fun observe(serverTime: Instant) {
        // A server time of 12:00:05 read at device 12:00:00 gives an offset of +5s, so now() runs
        // five seconds ahead of the device. Transit time is not subtracted.
        offset = serverTime - device.now()
    }
}
