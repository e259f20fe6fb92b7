/*
 * Serializable request body carrying two optional integer preference values, each defaulting to
 * null.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

/**
 * Null defaults let callers construct it with either field alone.
 */
@Serializable
data class UpdatePreferencesRequestBody(
    val urgencyBalance: Int? = null,
    val urgencyLookAheadDays: Int? = null,
)
