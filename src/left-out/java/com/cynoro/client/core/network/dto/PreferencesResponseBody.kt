/*
 * Serializable holder for two integer preference values, keyed by their property names.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PreferencesResponseBody(
    val urgencyBalance: Int,
    val urgencyLookAheadDays: Int,
)
