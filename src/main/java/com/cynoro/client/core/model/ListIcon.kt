package com.cynoro.client.core.model

/**
 * Icon descriptor for a list: an [emoji] that is always set, plus an
 * optional [pictogram] identifier.
 */
data class ListIcon(
    val emoji: String,
    val pictogram: String? = null,
)
