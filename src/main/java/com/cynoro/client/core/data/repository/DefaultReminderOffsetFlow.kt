/*
 * Exposes a nullable string flow as ReminderOffset values: each collect collects the source again
 * through DefaultReminderOffsetCollector, which converts every emission.
 */
package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.ReminderOffset

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DefaultReminderOffsetFlow(
    private val source: Flow<String?>,
) : Flow<ReminderOffset> {
    override suspend fun collect(collector: FlowCollector<ReminderOffset>) {
        source.collect(DefaultReminderOffsetCollector(collector))
    }
}
