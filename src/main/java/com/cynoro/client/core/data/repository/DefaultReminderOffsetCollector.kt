/*
 * Converts each upstream value, which must be a String or null, through reminderOffsetFrom and
 * forwards the resulting ReminderOffset downstream.
 */
package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.ReminderOffset

import kotlinx.coroutines.flow.FlowCollector

internal class DefaultReminderOffsetCollector<T>(
    private val downstream: FlowCollector<ReminderOffset>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(reminderOffsetFrom(value as String?))
    }
}
