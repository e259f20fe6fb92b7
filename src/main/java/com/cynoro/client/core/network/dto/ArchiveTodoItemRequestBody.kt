package com.cynoro.client.core.network.dto

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * completedOn is a calendar date without time or zone, sent as an ISO-8601 date string.
 */
@Serializable
data class ArchiveTodoItemRequestBody(
    val completedOn: LocalDate,
)
