/*
 * Serializable enum of the three statuses a ChangeResultBody can carry.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
enum class ChangeStatus {
    APPLIED,
    STALE,
    REJECTED
}
