/*
 * Supplies a Flow of LiveSignal values that callers collect for updates.
 */
package com.cynoro.client.core.network.datasource

import kotlinx.coroutines.flow.Flow

interface LiveSignalsNetworkDataSource {
    fun signals(): Flow<LiveSignal>
}
