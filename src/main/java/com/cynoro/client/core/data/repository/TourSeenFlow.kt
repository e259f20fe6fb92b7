/*
 * Maps a nullable string flow to nullable Booleans on each collect via TourSeenCollector: "false"
 * gives false, null stays null, and any other string gives true.
 */
package com.cynoro.client.core.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TourSeenFlow(
    private val source: Flow<String?>,
) : Flow<Boolean?> {
    override suspend fun collect(collector: FlowCollector<Boolean?>) {
        source.collect(TourSeenCollector(collector))
    }
}
