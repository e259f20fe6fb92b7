/*
 * Immutable record for one list's identity, display text, role and ordering key.
 */
package com.cynoro.client.core.model

/**
 * Being a data class, two instances are equal when all five fields match.
 */
data class TodoList(
    val id: ListId,
    val name: String,
    val emojiIcon: String,
    val role: Role,
    val orderingKey: String,
)
