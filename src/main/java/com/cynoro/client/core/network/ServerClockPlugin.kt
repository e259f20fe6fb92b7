package com.cynoro.client.core.network

import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.http.fromHttpToGmtDate

import kotlin.time.Instant

/** Name of the `Cynoro-Changed-At` header. */
const val CHANGED_AT_HEADER = "Cynoro-Changed-At"

/**
 * Clock-correction plugin. Every response's `Date` header feeds the [clock]'s offset. A missing
 * or unparsable header is ignored, never fatal.
 */
fun serverClockPlugin(clock: ServerClock): ClientPlugin<Unit> = createClientPlugin("ServerClock") {
    // This runs for every response, error statuses included.
    onResponse { response ->
        response.headers["Date"]?.let { dateHeader ->
            val parsed = runCatching { dateHeader.fromHttpToGmtDate() }.getOrNull()
            // Date carries whole seconds only, so the offset is accurate to about a second at
            // best.
            parsed?.let { gmt -> clock.observe(Instant.fromEpochMilliseconds(gmt.timestamp)) }
        }
    }
}
