package com.cynoro.client.core.data.repository

import kotlinx.coroutines.flow.FlowCollector

internal class TourSeenCollector<T>(
    private val downstream: FlowCollector<Boolean?>,
) : FlowCollector<T> {
    /**
     * Upstream values must be String or null; any other type fails the cast.
     */
    override suspend fun emit(value: T) {
        // Any stored value other than "false" counts as seen; no value stays null.
        downstream.emit((value as String?)?.let { it != "false" })
    }
}
