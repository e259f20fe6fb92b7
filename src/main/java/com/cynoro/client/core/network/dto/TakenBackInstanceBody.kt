package com.cynoro.client.core.network.dto

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer as LocalDateSerializer
import kotlinx.serialization.Serializable

/**
 * A taken-back instance: [todoItemId] names the item, [dueDate] is
 * optional and null when absent.
 */
@Serializable
data class TakenBackInstanceBody(
    val todoItemId: String,
    @Serializable(with = LocalDateSerializer::class)
    val dueDate: LocalDate? = null
)
