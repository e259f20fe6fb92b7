/*
 * Turns the server-sent event stream at "/events" into a flow of LiveSignal values. Each
 * collection opens its own SSE session and emits Connected first. It then maps every incoming
 * event by its name and decodes JSON only for list changes.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.CynoroJson
import io.ktor.client.HttpClient
import io.ktor.client.plugins.sse.sse
import io.ktor.client.plugins.timeout
import io.ktor.sse.ServerSentEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable

/**
 * [LiveSignalsNetworkDataSource] backed by the SSE plugin.
 */
class KtorLiveSignalsNetworkDataSource(
    private val client: HttpClient,
) : LiveSignalsNetworkDataSource {

    override fun signals(): Flow<LiveSignal> = channelFlow {
        // Comment events are shown, so server comment lines also reach toSignal and, having no
        // event name, become pings.
        client.sse(
            urlString = "/events",
            request = { timeout { socketTimeoutMillis = SOCKET_TIMEOUT_MILLIS } },
            showCommentEvents = true,
        ) {
            send(LiveSignal.Connected) // announce the open session before any events
            // Events that map to null are dropped without ending the flow.
            incoming.collect { event -> event.toSignal()?.let { send(it) } }
        }
    }

    /**
     * For example, "list-changed" with data {"listId":"a"} yields ListChanged("a", null), while
     * missing or undecodable data yields null.
     */
    private fun ServerSentEvent.toSignal(): LiveSignal? = when (event) {
        "list-changed" -> data?.let { decode(it) }
            ?.let { LiveSignal.ListChanged(listId = it.listId, todoItemId = it.todoItemId) }
        "lists-changed" -> LiveSignal.ListsChanged
        "invites-changed" -> LiveSignal.InvitesChanged
        else -> LiveSignal.Ping // unnamed or unknown events count as a ping
    }

    private fun decode(data: String): ListChangedData? = try {
        CynoroJson.decodeFromString(ListChangedData.serializer(), data)
    } catch (_: SerializationException) {
        null
    } catch (_: IllegalArgumentException) {
        null
    }

    @Serializable
    private data class ListChangedData(
        val listId: String,
        val todoItemId: String? = null,
    )

    private companion object {
        // Socket read timeout for the event stream.
        const val SOCKET_TIMEOUT_MILLIS = 75_000L
    }
}
