package com.cynoro.stub

import io.ktor.http.CacheControl
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.cacheControl
import io.ktor.server.response.header
import io.ktor.server.response.respondBytesWriter
import io.ktor.utils.io.writeStringUtf8
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

/** Live signals over server-sent events: one queue per open `/events` stream. */
internal class Events(private val pingMillis: Long = 20_000) {
    private class Stream(val userId: String, val sid: String) {
        val queue = Channel<String>(Channel.UNLIMITED)
    }

    private val streams = CopyOnWriteArrayList<Stream>()

    /** Sends [event] to the open streams of [userIds], except those of session [exceptSid]. */
    fun send(userIds: Collection<String>, exceptSid: String, event: String, data: String) {
        if (userIds.isEmpty()) return
        val frame = "event: $event\ndata: $data\n\n"
        streams.filter { it.userId in userIds && it.sid != exceptSid }.forEach { it.queue.trySend(frame) }
    }

    /** Keeps the response open, writing queued events and a `: ping` comment whenever [pingMillis] pass quietly. */
    suspend fun stream(call: ApplicationCall, userId: String, sid: String) {
        val stream = Stream(userId, sid)
        streams += stream
        try {
            call.response.cacheControl(CacheControl.NoCache(null))
            call.response.header("X-Accel-Buffering", "no")
            call.respondBytesWriter(ContentType.Text.EventStream) {
                writeStringUtf8(": connected\n\n")
                flush()
                while (true) {
                    writeStringUtf8(withTimeoutOrNull(pingMillis) { stream.queue.receive() } ?: ": ping\n\n")
                    flush()
                }
            }
        } finally {
            streams -= stream
        }
    }
}
