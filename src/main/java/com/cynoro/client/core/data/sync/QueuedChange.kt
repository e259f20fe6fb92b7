package com.cynoro.client.core.data.sync

import kotlin.time.Instant

/** A queued change with its sequence number and the instant it was made. */
data class QueuedChange(
    val seq: Long,
    val change: Change,
    val changedAt: Instant,
    /** The earliest instant this change may be attempted again, or null if there is none. */
    val notBefore: Instant?,
)
