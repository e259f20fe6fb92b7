/*
 * Row model for the NotifiedEventEntity table, with one string key per row.
 */
package com.cynoro.client.core.database

public data class NotifiedEventEntity(
    public val key: String,
)
